/*
 * Collects shared test helpers: one StoreServer for all tests, a reset of WorkManager, the
 * server's outage and the app's providers before each test, a sign-in through the splash, and a
 * direct pull-to-refresh. await and waitFor move the looper clock forward and also sleep in real
 * time, so that both posted tasks and network answers get a chance to run.
 */
package app.lorvetra.phonesho;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.impl.WorkManagerImpl;

import app.lorvetra.phonesho.activities.SplashActivity;
import app.lorvetra.phonesho.utils.App;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/**
 * The host's part in the tests: the stand-in store server at the address setting, the manifest's
 * providers (Robolectric installs none), and the main looper with its clock.
 */
public final class Host {
    /**
     * Started once, when the class is first used, on the port of App.BASE_URL; a failed bind
     * surfaces as an UncheckedIOException during class initialization.
     */
    public static final StoreServer STORE = start();

    private static StoreServer start() {
        try {
            return new StoreServer(URI.create(App.BASE_URL).getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void installProviders() {
        // Each test is a new process to the app: WorkManager starts anew.
        WorkManagerImpl.setDelegate(null);
        // Clears any outage that a previous test left on the shared server.
        STORE.setOutage(0);
        // Runs androidx startup's initializers and gives Picasso the context that Picasso.get()
        // needs.
        Robolectric.setupContentProvider(InitializationProvider.class, "app.lorvetra.phonesho.androidx-startup");
        Robolectric.setupContentProvider(PicassoProvider.class, "app.lorvetra.phonesho.com.squareup.picasso");
    }

    /** Starts the splash with the launching intent and gives the intent it opens MainWeb with. */
    public static Intent signIn(Intent launching) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launching).setup().get();
        // peek leaves the intent queued, so the get below can return it.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The user's pull on a pull-to-refresh layout, which hands it to its listener. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // Reads the private listener by reflection, so a rename of mListener breaks this; the
        // layout's own refreshing state is left unchanged.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        if (!waitFor(condition)) {
            throw new AssertionError("condition not met");
        }
    }

    /** Like await, but tells whether the condition came to hold within about five seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Runs up to 500 rounds, each moving the looper clock 20 ms and sleeping 10 ms, which is
        // about five seconds of real time and ten of looper time, then checks one last time.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper for about this long in real time, for answers that may still come. */
    public static void runFor(long millis) {
        // Waits on the wall clock, while await moves the looper clock 20 ms each round.
        long until = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > until);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
