package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.activities.SplashActivity;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        Host.installProviders();
    }

    private Intent launch(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Host.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchFetchesTokenSignsInCachesCategoriesAndOpensTheStore() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals(MainWeb.class.getName(), next.getComponent().getClassName());
        assertFalse(App.getShared().getString(KeyWords.TOKEN.name(), "").isEmpty());
        assertEquals(App.getShared().getString(KeyWords.COOKIE.name(), ""), next.getStringExtra(KeyWords.COOKIE.name()));
        Host.await(() -> App.getShared().contains(KeyWords.JSON_CATEGORIES.name()));
    }
}
