/*
 * Stand-in for Google Play services' LocationServices (play-services-location), which cannot run
 * here. FusedLocationApi hands on the positions of the platform's LocationManager (which a run or
 * a test sets) through the stand-in GoogleApiClient.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    /** The API that a client adds; the stand-in client needs nothing from it. */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            client.requestLocationUpdates(request, listener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            client.removeLocationUpdates(listener);
        }
    }
}
