package se.mitara.android.reseplaneraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.function.BooleanSupplier;

import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/** What the screen tests share: waiting for background work, the options menu, choosing a stop. */
public class Screens {

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Picks an item of the screen's options menu, as the action bar does. */
    public static void clickMenu(Activity activity, int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Point stop(String id, String name) {
        Point p = new Point();
        p.id = id;
        p.name = name;
        p.x = "";
        p.y = "";
        return p;
    }

    /** Taps a stop field of the form; the stop search opens and its choice comes back. */
    public static void pick(Activity form, int field, Point point) {
        assertTrue(form.findViewById(field).performClick());
        IntentForResult search = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(RefinedSearch.class.getName(), search.intent.getComponent().getClassName());
        shadowOf(form).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT", point));
    }
}
