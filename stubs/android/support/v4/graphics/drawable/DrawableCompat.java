/*
 * Stand-in for support-v4's DrawableCompat, which the support-v4 r7 used here (the newest that
 * ActionBarSherlock runs with) lacks. It hands on to the platform's Drawable.
 */
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {
    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
