/*
 * Stand-in for the HockeyApp crash-reporting SDK's CrashManager (register(Context, appId)), which
 * is not served. It only logs that crash reporting would be registered.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {
    public static void register(Context context, String appId) {
        Log.i("HockeyApp", "crash reporting registered for " + appId);
    }
}
