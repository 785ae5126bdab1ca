/*
 * An AnalyticsTracker listener that writes everything it gets to logcat under a single tag.
 */
package se.cytatia.bim.util;

import android.util.Log;

/** Writes every analytics event and exception to logcat. */
public class LogcatEventReporter implements AnalyticsTracker.AnalyticsListener {

    private static final String TAG = "BimAnalytics";

    @Override
    public void onEvent(String category, String action, String label, Long value) {
        // The value is appended only when present, for example "a / b / c" for a null value.
        Log.i(TAG, category + " / " + action + " / " + label + (value != null ? " / " + value : ""));
    }

    @Override
    public void onException(Exception e) {
        Log.w(TAG, "Exception reported", e);
    }
}
