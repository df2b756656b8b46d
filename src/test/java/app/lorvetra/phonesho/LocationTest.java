/*
 * Checks that MainWeb answers the page's location request. With permission and a GPS fix, it loads
 * a JavaScript call showing that position; with no fix, it shows a toast; and with GPS off or
 * permission refused, it loads nothing new. Each test signs in, opens MainWeb with the resulting
 * intent, and drives the page's bridge, the permission result and simulated fixes.
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import app.lorvetra.phonesho.activities.MainWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private MainWeb main;
    private WebView web;
    private LocationManager locations;

    @Before
    public void setUp() {
        Host.installProviders();
        main = Robolectric.buildActivity(MainWeb.class, Host.signIn(new Intent())).setup().get();
        web = main.findViewById(R.id.webView);
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, only GPS fixes can be found.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** The page asks for the position; the device's part: the user's answer to the permission request. */
    private void requestLocation(int answer) {
        ((MainWeb.JSInterface) shadowOf(web).getJavascriptInterface("androidInterface")).requestLocation();
        // The permission is granted app-wide before the result is delivered, as the system would
        // do after a yes.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The same answer goes into both slots of the result array.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
        Host.idle(100);
    }

    private void moveTo(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf(locations).simulateLocation(location);
    }

    @Test
    public void theCurrentPositionIsShownOnThePagesMap() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(35.6892, 51.389, 1000);
        requestLocation(PackageManager.PERMISSION_GRANTED);
        // The exact string, spaces included, is what the page receives.
        assertEquals("javascript:ShowPosInMap(35.6892, 51.389)", shadowOf(web).getLastLoadedUrl());

        // A later fix must replace the first one rather than the old position being reused.
        moveTo(29.5918, 52.5837, 2000);
        requestLocation(PackageManager.PERMISSION_GRANTED);
        assertEquals("javascript:ShowPosInMap(29.5918, 52.5837)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void noKnownPositionSaysNotFound() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        requestLocation(PackageManager.PERMISSION_GRANTED);

        assertEquals("موقعیت یافت نشد", ShadowToast.getTextOfLatestToast());
        // The WebView's last load is still the store's start page, so nothing was sent to the
        // page.
        assertEquals("https://www.storefront.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void locationOffOrPermissionRefusedSendsNothing() {
        moveTo(35.6892, 51.389, 1000);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        requestLocation(PackageManager.PERMISSION_GRANTED);
        assertEquals("https://www.storefront.example/", shadowOf(web).getLastLoadedUrl());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Permission stays granted app-wide from the call above; only the result handed back says
        // denied.
        requestLocation(PackageManager.PERMISSION_DENIED);
        assertEquals("https://www.storefront.example/", shadowOf(web).getLastLoadedUrl());
    }
}
