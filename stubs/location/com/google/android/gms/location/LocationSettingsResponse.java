// Stand-in for Google Play services' location client: see LocationRequest.
package com.google.android.gms.location;

/**
 * Carries no settings states, unlike Play services.
 */
public class LocationSettingsResponse {
}
