/*
 * Checks the push service. A data message becomes a notification keyed by its id, which opens
 * MainWeb at the message's url and schedules MyWorker; a message without data shows nothing. A new
 * token is kept locally and sent to the store along with the login token, and it is sent again on
 * the next app start.
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.push.MyFirebaseMessagingService;
import app.lorvetra.phonesho.push.MyWorker;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context app;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Host.installProviders();
        app = RuntimeEnvironment.getApplication();
        // The push service's part: Firebase starts the manifest's service and hands it what arrives.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data-only message; its id becomes the notification id, and channel names the
     * notification channel.
     */
    private static RemoteMessage message(String id, String title) {
        return new RemoteMessage.Builder("store@fcm.googleapis.com")
                .addData("title", title).addData("subtitle", "فروش ویژه").addData("message", "تا ۳۰٪ تخفیف")
                .addData("url", "https://www.storefront.example/app-search.php?main=1")
                .addData("id", id).addData("channel", "offers").build();
    }

    /**
     * Returns the login token the splash stored, or an empty string before sign-in.
     */
    private static String token() {
        return App.getShared().getString(KeyWords.TOKEN.name(), "");
    }

    @Test
    public void aDataMessageBecomesANotificationThatOpensItsPageAndRunsTheWorker() throws Exception {
        // There is no signIn first, so showing a notification does not depend on being logged in.
        service.onMessageReceived(message("7", "حراج"));

        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("حراج", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("فروش ویژه", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("تا ۳۰٪ تخفیف", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("offers", notification.getChannelId());
        // Reads the intent behind a tap without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainWeb.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.storefront.example/app-search.php?main=1", tap.getStringExtra(KeyWords.URL.name()));

        // Work is looked up by the worker's class name as a tag, and exactly one run must end
        // SUCCEEDED; get() blocks on the future, so its failures are turned into assertion errors.
        Host.await(() -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get();
                return work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        service.onMessageReceived(message("8", "دومی"));
        service.onMessageReceived(message("7", "جایگزین"));
        // Id 8 adds a second notification, while a second message with id 7 replaces the first, so
        // two remain.
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("جایگزین", shadowOf(notifications).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aMessageWithoutDataShowsNothing() {
        service.onMessageReceived(new RemoteMessage.Builder("store@fcm.googleapis.com").setMessageId("1").build());

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheLoginToken() {
        // Sign-in stores the login token that the upload is sent with.
        Host.signIn(new Intent());
        // An outage refuses the upload with an error status: the app goes on.
        Host.STORE.setOutage(503);
        service.onNewToken("push-token-0");
        // Gives the refused upload time to come back before the outage ends, so it cannot succeed
        // late.
        Host.runFor(300);
        Host.STORE.setOutage(0);

        service.onNewToken("push-token-1");

        // The newest token is stored at once, before any upload finishes.
        assertEquals("push-token-1", App.getShared().getString(KeyWords.FIREBASE_TOKEN.name(), ""));
        // The server must end up holding push-token-1 for the current login token.
        Host.await(() -> "push-token-1".equals(Host.STORE.pushToken(token())));
    }

    @Test
    public void theNextStartSendsTheStoredTokenAgain() {
        Host.signIn(new Intent());
        // commit writes synchronously, so the token is stored before App.onCreate runs.
        App.getShared().edit().putString(KeyWords.FIREBASE_TOKEN.name(), "push-token-2").commit();
        // Nothing has been sent yet for this login.
        assertNull(Host.STORE.pushToken(token()));

        ((App) app).onCreate();

        Host.await(() -> "push-token-2".equals(Host.STORE.pushToken(token())));
    }
}
