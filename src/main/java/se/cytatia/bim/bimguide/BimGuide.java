package se.cytatia.bim.bimguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Static entry point, so callers need only the current activity and no instance.
 */
public class BimGuide {
    /** Opens the ticket guide on the app's first launch only (prefs file "bimguide"). */
    public static void showIfFirstLaunch(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("bimguide", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("shown", false)) {
            prefs.edit().putBoolean("shown", true).commit();
            activity.startActivity(new Intent(activity, GuidePagerActivity.class));
        }
    }
}
