package se.mitara.android.reseplaneraren.push;

import android.content.Context;
import android.content.SharedPreferences;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * Whether this device's push registration has been made. The flag is kept in the prefs file
 * "push_registry", so a registration made once is not made again on later launches.
 */
public class PushRegistry {
	private static final String PREFS = "push_registry";
	private static final String REGISTERED = "registered";
	private static final String TOKEN = "token";

	private static SharedPreferences prefs() {
		return ReseplanerarenApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isRegistered() {
		return prefs().getBoolean(REGISTERED, false);
	}

	/** A new registration starts: nothing is registered until markRegistered. */
	public static void init() {
		prefs().edit().putBoolean(REGISTERED, false).commit();
	}

	public static void markRegistered() {
		prefs().edit().putBoolean(REGISTERED, true).commit();
	}

	/** Starts the device's registration unless it has been made. */
	public static void register() {
		if (!isRegistered()) {
			((ReseplanerarenApplication) ReseplanerarenApplication.getAppContext()).registerInBackground();
		}
	}

	/**
	 * Keeps the device's push token. When it differs from the one kept before, the travel server
	 * is told (1/changeDevToken.aspx); the new one is kept once the server has it.
	 */
	public static void setToken(String token) {
		String old = prefs().getString(TOKEN, null);
		if (!token.equals(old) && TravelUtils.changeDeviceToken(old, token)) {
			prefs().edit().putString(TOKEN, token).commit();
		}
	}
}
