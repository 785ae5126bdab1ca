/*
 * Stand-in for the HockeyApp crash-reporting SDK's registration call (kept under the name that the
 * app calls), which is not served. It only logs that crash reporting would be registered.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class b_2 {
    public static void a(Context context, String appId) {
        Log.i("HockeyApp", "crash reporting registered for " + appId);
    }
}
