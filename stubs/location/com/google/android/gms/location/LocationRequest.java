// Stand-in for Google Play services' location client (a host on the device that is not here):
// only the members the app calls, answered from Android's own LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // The priority is dropped, whereas Play services keeps it.
        return this;
    }
}
