package se.mitara.android.reseplaneraren;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import se.mitara.android.reseplaneraren.ogt.R;

/**
 * The app's settings. Every entry and feature that the app offers is switched on here.
 * baseUrl is set from the travel_server_url setting when the application starts (init).
 */
public class AppConfig {

	private static Context appContext;

	/** Root of the travel server's pages, ending in "/". */
	public static String baseUrl;
	/** The customer parameter, put right after "?". */
	public static String customerParam = "customer=ogt";
	/** The same parameter, appended after other parameters. */
	public static String customerQuery = "&" + customerParam;
	/** The extra key under which the ticket part reads the language. */
	public static String languageParam = "lang";
	/** The crash reporter's app id. */
	public static String apiKey = "reseplaneraren";

	/** Timetables entry. */
	public static boolean logEnabled = true;
	/** Tickets entry. */
	public static boolean ticketsEnabled = true;
	/** Traffic information entry. */
	public static boolean trafficInfoEnabled = true;
	/** Push set-up and subscriptions. */
	public static boolean pushFeaturesEnabled = true;
	/** Hides the favorites button when true. */
	public static boolean favoritesHidden = false;
	/** Real-time style of the result lists. */
	public static boolean mapEnabled = true;
	/** The area that the travel server serves, shown by the stop map when it has no points. */
	public static LatLngBounds serviceBounds = new LatLngBounds(new LatLng(55.3, 12.4), new LatLng(56.5, 14.6));
	/** Transport modes come as TransportMode elements. */
	public static boolean betaFeatures = true;
	/** The map menu of the stop search. */
	public static boolean stopMapMenuEnabled = true;

	/** Keys of the push settings (res/xml/push_preferences.xml). */
	public static final String PUSH_ENABLED_KEY = "push_enabled";
	public static final String PUSH_SOUND_KEY = "push_sound";
	public static final String PUSH_VIBRATE_KEY = "push_vibrate";

	/** Called by the application at start: reads the server setting and keeps the app's context. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		baseUrl = context.getString(R.string.travel_server_url);
	}

	/** "sv" on a Swedish device, otherwise "en". */
	public static String currentLanguage() {
		return "sv".equals(Locale.getDefault().getLanguage()) ? "sv" : "en";
	}

	/** The app's version code. */
	public static int getVersion() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isPushEnabled() {
		return pushSetting(PUSH_ENABLED_KEY);
	}

	public static boolean isSoundEnabled() {
		return pushSetting(PUSH_SOUND_KEY);
	}

	public static boolean isVibrateEnabled() {
		return pushSetting(PUSH_VIBRATE_KEY);
	}

	private static boolean pushSetting(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		return prefs.getBoolean(key, true);
	}
}
