/*
 * Runs SplashActivity's sign-in paths against the server behind Host.STORE and checks the token,
 * session cookie and next screen each path leaves behind. Host.signIn launches from the given
 * Intent and returns the Intent that was started next. token() reads the stored token from the
 * app's shared preferences and gives an empty string when none is stored. Tests that change
 * Host.STORE put it back (version 1, no outage) before they end.
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;

import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.activities.SplashActivity;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A plain launch with no data, so the Intent that follows should carry no URL extra.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() {
        Host.installProviders();
    }

    private static String token() {
        return App.getShared().getString(KeyWords.TOKEN.name(), "");
    }

    @Test
    public void firstLaunchFetchesTokenSignsInCachesCategoriesAndOpensTheStore() {
        Intent next = Host.signIn(LAUNCHER);

        assertEquals(MainWeb.class.getName(), next.getComponent().getClassName());
        // A launch with no URL extra means the next screen opens without a chosen page.
        assertFalse(next.hasExtra(KeyWords.URL.name()));
        assertFalse(token().isEmpty());
        // The stored cookie holds the PHPSESSID session, and the same string is handed to MainWeb
        // as an extra.
        assertTrue(App.getShared().getString(KeyWords.COOKIE.name(), "").startsWith("PHPSESSID="));
        assertEquals(App.getShared().getString(KeyWords.COOKIE.name(), ""), next.getStringExtra(KeyWords.COOKIE.name()));
        // A condition is awaited rather than asserted at once, because the categories may be
        // stored after MainWeb has started.
        Host.await(() -> App.getShared().getString(KeyWords.JSON_CATEGORIES.name(), "").contains("sub_categories"));
    }

    @Test
    public void aStoredTokenIsKeptAndARefusedOneIsReplaced() {
        Host.signIn(LAUNCHER);
        String issued = token();
        // A second launch with an accepted stored token must keep that token rather than fetch a
        // new one.
        Host.signIn(LAUNCHER);
        assertEquals(issued, token());

        // apply() updates the in-memory preferences at once, so the next sign-in already reads
        // this token. The server never issued it, so it must be replaced by a new token that also
        // differs from the earlier one.
        App.getShared().edit().putString(KeyWords.TOKEN.name(), "not-issued").apply();
        Intent next = Host.signIn(LAUNCHER);
        assertEquals(MainWeb.class.getName(), next.getComponent().getClassName());
        assertNotEquals("not-issued", token());
        assertNotEquals(issued, token());
    }

    @Test
    public void aNewerVersionOffersTheUpdatePageAndCancelGoesOn() {
        // Version 2 on the server is expected to make the splash offer an update. The finally
        // block puts it back to 1 even when an assertion fails.
        Host.STORE.setVersionCode(2);
        try {
            // Each button gets a fresh SplashActivity. Positive opens the update page and
            // continues once that page returns cancelled, while negative continues at once.
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
                Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(splash.getString(R.string.update_dialog_title), shadowOf(dialog).getTitle().toString());
                // Nothing may start while the dialog waits for an answer.
                assertNull(shadowOf(splash).peekNextStartedActivity());

                dialog.getButton(button).performClick();
                Host.idle(100);
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    Intent update = shadowOf(splash).getNextStartedActivity();
                    assertEquals("https://www.storefront.example/app_update", update.getDataString());
                    // Back from the update page without updating: the app goes on.
                    shadowOf(splash).receiveResult(update, Activity.RESULT_CANCELED, null);
                }
                assertEquals(MainWeb.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
                // reset clears the latest dialog, so the second pass waits for its own dialog and
                // not the first one's.
                ShadowAlertDialog.reset();
            }
        } finally {
            Host.STORE.setVersionCode(1);
        }
    }

    @Test
    public void anOutageShowsTheAlertAndOkSignsInOnce() {
        // First get_app_token fails, then, with the token the retry got, auth_token.
        for (int i = 0; i < 2; i++) {
            // The token held before this pass: none on the first pass, and the token the first
            // pass stored on the second.
            String stored = token();
            // With 503 set, each API request fails with that status until the outage is set back
            // to 0.
            Host.STORE.setOutage(503);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
            Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog alert = ShadowDialog.getLatestDialog();
            assertNull(shadowOf(splash).peekNextStartedActivity());

            // The outage ends before OK is tapped, so the retry reaches a working server.
            Host.STORE.setOutage(0);
            alert.findViewById(R.id.btn_ok).performClick();
            Host.await(() -> shadowOf(splash).getNextStartedActivity() != null);
            // The clock runs on after the first start and no second start may appear, so OK must
            // sign in once and not once per failed attempt.
            Host.runFor(500);
            assertNull(shadowOf(splash).getNextStartedActivity());
            // Pass 0 must store a new token, so stored differs from token(). Pass 1 must keep pass
            // 0's token, so they are equal.
            assertEquals(i == 1, stored.equals(token()));
        }
    }

    @Test
    public void aStoreLinkOpensTheStoreAtThatPage() {
        String link = "https://www.storefront.example/product.php?id=1001";
        // A VIEW Intent for a store page must pass that exact address to MainWeb as its URL extra.
        Intent next = Host.signIn(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        assertEquals(link, next.getStringExtra(KeyWords.URL.name()));
    }

    @Test
    public void noNetworkShowsTheCardAndTryAgainChecksAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored once the no-network card has been
        // checked.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        View card = splash.findViewById(R.id.noInternet_dialogParent);
        Button tryAgain = splash.findViewById(R.id.btn_spin_and_win_redeem);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The radius is expected to be 12 dp in pixels: 12.0 at density 1.0 and 24.0 at density
        // 2.0, within 0.01.
        assertEquals(12 * splash.getResources().getDisplayMetrics().density, ((CardView) card).getRadius(), 0.01);
        assertEquals(splash.getString(R.string.tryAgain), tryAgain.getText().toString());

        tryAgain.performClick();
        // While checking, the button shows the checking text and is disabled, and the progress bar
        // is shown, so it cannot be tapped twice.
        assertEquals(splash.getString(R.string.checking_network), tryAgain.getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progress_check_internet).getVisibility());
        assertFalse(tryAgain.isEnabled());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back and 700 ms idled, the splash is expected to be destroyed. The next
        // start is then awaited on the application's shadow rather than on the destroyed
        // activity's.
        Host.idle(700);
        assertTrue(splash.isDestroyed());
        Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }
}
