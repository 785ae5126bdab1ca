package debug.log;

import android.util.Log;

import se.mitara.android.reseplaneraren.AppConfig;

/**
 * The app's own log helper: writes to the platform log while AppConfig.logEnabled is on.
 */
public class AppLog {
	private static final String TAG = "Reseplaneraren";

	public static void log(String message) {
		if (AppConfig.logEnabled) {
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static void debug(String message) {
		if (AppConfig.logEnabled) {
			Log.d(TAG, String.valueOf(message));
		}
	}
}
