/*
 * Walks the screens the app opens from launch. It takes the package's launch Intent, builds the
 * activity it names and idles. It then prints the activity's simple name and any WebView's last
 * loaded address, and follows whatever that activity starts next. The loop ends when Host.waitFor
 * reports no start, which leaves intent null.
 */
package app.lorvetra.phonesho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, under Robolectric (its host here), against the stand-in
 * store server, and prints each screen that opens. Not part of the tests: README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Host.installProviders();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // asSubclass throws ClassCastException if a started Intent names a class that is not
            // an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            Host.idle(500);
            WebView web = activity.findViewById(R.id.webView);
            System.out.println("screen: " + activity.getClass().getSimpleName() + (web == null ? "" : " " + shadowOf(web).getLastLoadedUrl()));
            intent = Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null)
                    ? shadowOf(activity).getNextStartedActivity() : null;
        }
    }
}
