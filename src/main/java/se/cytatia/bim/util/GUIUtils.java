/*
 * Static helpers for screen size checks and unit conversion.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

public class GUIUtils {

    private GUIUtils() {
    }

    /** A large or extra large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        // The masked size values rise from small to extra large, so one comparison covers both
        // large and extra large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // For example, 10 dp at density 1.5 gives 15 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** @param unit a TypedValue.COMPLEX_UNIT_* unit */
    public static int getPixels(int unit, float size) {
        // This uses the system's display metrics, not a context's, and the cast truncates, so 10.9
        // px becomes 10.
        return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }
}
