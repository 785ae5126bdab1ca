/*
 * Stand-in for Urban Airship's logger (kept under the name that the app calls); the SDK is not
 * served. It writes to the platform log.
 */
package com.urbanairship;

import android.util.Log;

public class e {
    public static void d(String message) {
        Log.d("UrbanAirship", message);
    }
}
