/*
 * Stand-in for Urban Airship's Logger (debug); the SDK is not served. It writes to the platform
 * log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {
    public static void debug(String message) {
        Log.d("UrbanAirship", message);
    }
}
