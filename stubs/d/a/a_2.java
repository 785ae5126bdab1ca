/*
 * Stand-in for the small logger library that the app calls under this name, which is not served.
 * It writes to the platform log.
 */
package d.a;

import android.util.Log;

public class a_2 {
    public static void a(String message) {
        Log.d("Log", message);
    }
}
