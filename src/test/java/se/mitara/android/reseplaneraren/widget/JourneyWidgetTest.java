/*
 * Robolectric tests of the journey home-screen widget. Each test starts TravelServer, stores one
 * favorite and adds a widget through addWidget. addWidget creates the widget in Robolectric's
 * widget manager and runs its configure activity. That activity opens the favorites list for a
 * result, the test picks the first row and hands the result back, and then waits until the widget
 * shows a departure. The tests then read the texts of the widget's views through text and check
 * departure times with minutesAhead.
 */
package se.mitara.android.reseplaneraren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavoriteStore;
import se.mitara.android.reseplaneraren.favorite.FavoritesActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import standin.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class JourneyWidgetTest {

    /**
     * A Point with only its id and name set; the other fields keep their defaults.
     */
    static Point stop(String id, String name) {
        Point p = new Point();
        p.id = id;
        p.name = name;
        return p;
    }

    /** Adds a widget whose favorite, the only one, is chosen in the favorites list, and awaits its departure. */
    static int addWidget(Application app, AppWidgetManager manager) throws Exception {
        // Robolectric inflates R.layout.journey_widget for the new widget id, and text() later
        // reads from that view.
        int id = shadowOf(manager).createWidget(JourneyWidgetProvider.class, R.layout.journey_widget);
        Intent configure = new Intent(app, JourneyWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        JourneyWidgetConfigure setup = Robolectric.buildActivity(JourneyWidgetConfigure.class, configure).setup().get();
        // The configure activity asks for a favorite by starting the favorites list for a result.
        IntentForResult choose = shadowOf(setup).getNextStartedActivityForResult();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, choose.intent).setup().get();
        ((ListView) favorites.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Passes the favorites' result back to the configure activity, as if the list had
        // returned.
        shadowOf(setup).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(favorites).getResultIntent());
        // The configure activity ends with RESULT_OK once a favorite is chosen.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Waits for the departure text, since the widget fills it only once the server has
        // answered.
        await(() -> !text(manager, id, R.id.journey_widget_departure).isEmpty());
        return id;
    }

    /** Minutes from now (Stockholm time) to the widget's departure, taking one after the last of the day as tomorrow's. */
    static long minutesAhead(String departure) {
        // Now is cut to whole minutes, so a departure in the current minute gives 0 rather than
        // wrapping. At 23:50 a departure at 00:15 gives between = -1415, and floorMod with 1440
        // makes it 25. A departure one minute past gives -1, which becomes 1439.
        LocalTime now = LocalTime.now(ZoneId.of("Europe/Stockholm")).truncatedTo(ChronoUnit.MINUTES);
        return Math.floorMod(ChronoUnit.MINUTES.between(now, LocalTime.parse(departure)), 24 * 60);
    }

    @Test
    public void theWidgetShowsItsFavoritesNextDepartureWithItsDeviation() throws Exception {
        TravelServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The favorite from the first stop to the second is the only one stored, which addWidget
        // relies on when it clicks row 0.
        AwesomeFavoriteStore.addFavorite(app, new AwesomeFavorite(stop("80000", "Malmö C"), stop("80140", "Malmö Hyllie"), -1, 0, 0, ""));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = addWidget(app, manager);

        assertEquals("Malmö C - Malmö Hyllie", text(manager, id, R.id.journey_widget_route));
        // Line 2 leaves Malmö C every quarter hour; its runs are 3 minutes late in the data.
        String departure = text(manager, id, R.id.journey_widget_departure);
        assertTrue(departure.matches("\\d\\d:(00|15|30|45)"));
        // It is still to come in Stockholm time.
        assertTrue(departure, minutesAhead(departure) < 12 * 60);
        // The deviation text carries the 3 minutes of delay.
        assertEquals("Sen 3 min", text(manager, id, R.id.journey_widget_deviation));
        // The widget shows its mark for this delayed departure.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.journey_widget_mark).getVisibility());
    }

    @Test
    public void aFavoriteBetweenTwoPlacesIsReachedByItsWalks() throws Exception {
        TravelServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Point from = stop("90001", "Malmöhus slott"), to = stop("90002", "Turning Torso");
        // Both ends are places (POI), not stop areas, so the journey cannot start or end at a
        // stop.
        from.type = to.type = Point.POI;
        AwesomeFavoriteStore.addFavorite(app, new AwesomeFavorite(from, to, -1, 0, 0, ""));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = addWidget(app, manager);

        String departure = text(manager, id, R.id.journey_widget_departure);
        // Any minute is accepted here, as long as the departure is within the next twelve hours.
        assertTrue(departure, departure.matches("\\d\\d:\\d\\d") && minutesAhead(departure) < 12 * 60);
    }

    /**
     * Reads the text of one view in the view Robolectric inflated for the widget id.
     */
    static String text(AppWidgetManager manager, int id, int view) {
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(view)).getText().toString();
    }
}
