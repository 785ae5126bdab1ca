package se.cytatia.bim.bimguide;

import android.app.Activity;

/**
 * Static entry point, so callers need only the current activity and no instance.
 */
public class BimGuide {
    public static void showIfFirstLaunch(Activity activity) {}
}
