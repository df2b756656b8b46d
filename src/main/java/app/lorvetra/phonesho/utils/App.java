/*
 * Application subclass that, at startup, opens a private preferences file named after an enum
 * constant, resends any stored Firebase token to the server, and exposes the file through a static
 * getter; a helper also forces right-to-left layout.
 */
package app.lorvetra.phonesho.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import app.lorvetra.phonesho.push.MyFirebaseMessagingService;

import java.util.Locale;

public class App extends Application {
    /**
     * The store's address for the app's API calls; the system property phonesho.base_url points
     * them at another server.
     */
    public static final String BASE_URL = System.getProperty("phonesho.base_url", "https://www.storefront.example/");
    /**
     * Null until onCreate runs, so getShared returns null before the application starts.
     */
    private static SharedPreferences shared;

    @Override
    public void onCreate() {
        super.onCreate();
         shared=getApplicationContext().getSharedPreferences(KeyWords.SHARED_PREFERENCES.name(), Context.MODE_PRIVATE);
        // An empty default marks a missing token, so nothing is sent.
        if (!getShared().getString(KeyWords.FIREBASE_TOKEN.name(),"").equals(""))
            MyFirebaseMessagingService.sendRegistrationToServer(getShared().getString(KeyWords.FIREBASE_TOKEN.name(),""));
        Log.i("test-AppRunning", "App: onCreate: ");
    }

    public static SharedPreferences getShared() {
        return shared;
    }

    public static void setLocal(Context context){
        Configuration configuration=context.getResources().getConfiguration();
        // Only the layout direction follows the Persian locale; the configuration's language stays
        // unchanged.
        configuration.setLayoutDirection(new Locale("fa"));
        context.getResources().updateConfiguration(configuration,context.getResources().getDisplayMetrics());
    }

}
