/*
 * Tests the stop screens against TravelServer, which setUp starts before each test. Departures are
 * checked for count, time order and the transport-mode filter. Nearby stops are driven by
 * simulated location fixes converted from RT90 coordinates, and the stop map's markers are read
 * from its GoogleMap. A stop chosen earlier is seeded through the Stoppref preferences before
 * StopsActivity is built.
 */
package se.mitara.android.reseplaneraren.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;
import static se.mitara.android.reseplaneraren.Screens.clickMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import geo.Rt90Converter;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import standin.TravelServer;

/** Departures from a stop, nearby stops and the stop map, against the travel server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StopsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TravelServer.start();
    }

    /**
     * Unlike Screens.stop, which sets x and y to empty strings, this keeps the given coordinates;
     * type stays unset.
     */
    private static Point stop(String id, String name, String x, String y) {
        Point p = new Point();
        p.id = id;
        p.name = name;
        p.x = x;
        p.y = y;
        return p;
    }

    /** The stops screen with its stop (or none) kept from an earlier visit. */
    private StopsActivity stopsScreen(Point chosen) {
        // The stop is written under the fromPoint keys before the screen is built. With null
        // nothing is written, and the screen starts with whatever Stoppref holds, which is empty
        // in a fresh Robolectric test.
        if (chosen != null) {
            app.getSharedPreferences("Stoppref", 0).edit().putString("fromPointName", chosen.name)
                    .putString("fromPointId", chosen.id).putString("fromPointType", chosen.type)
                    .putString("fromPointX", chosen.x).putString("fromPointY", chosen.y).commit();
        }
        return Robolectric.buildActivity(StopsActivity.class).setup().get();
    }

    /** A fix of the platform's location provider at an RT90 position. */
    private void setPosition(double x, double y) {
        // setProjection selects the RT90 variant the coordinates are given in, and convert returns
        // latitude first, then longitude.
        Rt90Converter rt90 = new Rt90Converter();
        rt90.setProjection("rt90_2.5_gon_v");
        double[] p = rt90.convert(x, y);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(p[0]);
        location.setLongitude(p[1]);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Testing adapter in the loop condition returns an empty list, instead of failing, when
        // the list has no adapter yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static Intent nearby() {
        return new Intent(RuntimeEnvironment.getApplication(), RefinedSearchStopsList.class)
                .putExtra("requestCode", 1).putExtra("showglobes", true).putExtra("onlyshowstops", true);
    }

    @Test
    public void departuresForAChosenStopComeInTimeOrder() {
        StopsActivity form = stopsScreen(stop("80000", "Malmö C", "6167982", "1323253"));
        // clickMenu goes through the screen's real options menu callbacks, so the screen's own
        // menu handling decides whether a search starts.
        clickMenu(form, R.id.menu_search);
        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(StopsResult.class.getName(), search.getComponent().getClassName());
        // The stop id travels as an int under selPointFrkey, so 80000 arrives as a number while
        // the name goes as station.
        assertEquals(80000, search.getIntExtra("selPointFrkey", 0));
        assertEquals("Malmö C", search.getStringExtra("station"));

        StopsResult result = Robolectric.buildActivity(StopsResult.class, search).setup().get();
        ListView list = (ListView) result.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        List<Object> lines = items(list);
        assertEquals(20, lines.size());
        // inpDate is a six-digit yyMMdd and inpTime a four-digit HHmm. The regexes rebuild them as
        // yyyy-MM-ddTHH:mm, so comparing them as strings with journeyDateTime follows time order.
        String asked = "20" + search.getStringExtra("inpDate").replaceAll("(..)(..)(..)", "$1-$2-$3") + "T"
                + search.getStringExtra("inpTime").replaceAll("(..)(..)", "$1:$2");
        String previous = asked;
        for (Object o : lines) {
            Line line = (Line) o;
            // Each departure must be no earlier than the one before it, starting from the asked
            // time itself, so a departure before the request also fails.
            assertTrue(previous + " then " + line.journeyDateTime, line.journeyDateTime.compareTo(previous) >= 0);
            previous = line.journeyDateTime;
            // Line 2 ends at Malmö C northbound, so only its southbound runs leave from here.
            assertFalse("Malmö C".equals(line.towards));
        }
    }

    @Test
    public void departuresWithOnlyTheRegionalBusTickedAreOfItsLinesAlone() {
        // The intent is built by hand with transportMode 2, which this test pairs with Regionbuss
        // lines only.
        Intent search = new Intent(app, StopsResult.class).putExtra("selPointFrkey", 80000).putExtra("station", "Malmö C")
                .putExtra("inpDate", "261217").putExtra("inpTime", "0815").putExtra("transportMode", "2");
        StopsResult result = Robolectric.buildActivity(StopsResult.class, search).setup().get();
        ListView list = (ListView) result.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        // The list must not be empty, since the loop alone would pass on an empty list.
        assertFalse(items(list).isEmpty());
        for (Object o : items(list)) {
            assertEquals("Regionbuss", ((Line) o).lineTypeName);
        }
    }

    @Test
    public void searchWithNoStopChosenStartsNothing() {
        StopsActivity form = stopsScreen(null);
        clickMenu(form, R.id.menu_search);
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void nearbyStopsForASetPositionComeSortedByDistance() {
        setPosition(6167300, 1323200);
        RefinedSearchStopsList activity = Robolectric.buildActivity(RefinedSearchStopsList.class, nearby()).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() > 0);

        List<String> names = new ArrayList<>();
        // previous starts at 0, so the first stop's distance only has to be at least 0, and each
        // later distance must not be smaller than the one before it.
        int previous = 0;
        for (Object o : items(list)) {
            NearestStopArea stop = (NearestStopArea) o;
            assertTrue(stop.distance >= previous);
            previous = stop.distance;
            names.add(stop.name);
        }
        // Only the four nearest names are fixed; any further stops only need to keep the distance
        // order.
        assertEquals(List.of("Malmö Gustav Adolfs torg", "Malmö Stortorget", "Malmö C", "Malmö Triangeln"), names.subList(0, 4));

        // A tap returns the stop.
        list.performItemClick(null, 0, 0);
        // The result intent carries the tapped stop as a serializable Point under STOP_POINT, the
        // same key Screens.pick uses to answer a form.
        assertEquals("Malmö Gustav Adolfs torg", ((Point) shadowOf(activity).getResultIntent().getSerializableExtra("STOP_POINT")).name);
    }

    @Test
    public void nearbyStopsStillLoadAfterAPauseBeforeTheFirstFix() {
        ActivityController<RefinedSearchStopsList> controller = Robolectric.buildActivity(RefinedSearchStopsList.class, nearby()).setup();
        // The pause, stop, restart and resume run before any fix arrives, followed by a second
        // pause and resume. The fix comes only afterwards, so both screens must still receive
        // location updates after those transitions.
        controller.pause().stop().restart().start().resume();
        controller.pause().resume();
        // The same for the map of nearby stops.
        ActivityController<Stopmap> map = Robolectric.buildActivity(Stopmap.class, new Intent(app, Stopmap.class).putExtra("nearby", true)).setup();
        map.pause().stop().restart().start().resume();
        map.pause().resume();
        setPosition(6166334, 1323192);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals("Malmö Triangeln", ((Point) list.getAdapter().getItem(0)).name);
        GoogleMap googleMap = ((MapView) map.get().findViewById(R.id.map)).getMap();
        // Markers appear only after the nearby load, so the test waits for them as well. The first
        // marker must be the nearest stop, the same stop as the list's first row.
        await(() -> !googleMap.getMarkers().isEmpty());
        assertEquals("Malmö Triangeln", googleMap.getMarkers().get(0).getTitle());
    }

    @Test
    public void aMarkerTapOnTheStopMapReturnsThatStop() {
        ArrayList<Point> points = new ArrayList<>(List.of(stop("80000", "Malmö C", "6167982", "1323253"),
                stop("80120", "Malmö Triangeln", "6166334", "1323192")));
        Intent intent = new Intent(app, Stopmap.class).putExtra("points", points);
        Stopmap activity = Robolectric.buildActivity(Stopmap.class, intent).setup().get();
        GoogleMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // There is one marker per passed point, in the order of the points list, which is why
        // index 1 is Triangeln.
        assertEquals(2, map.getMarkers().size());

        Marker triangeln = map.getMarkers().get(1);
        assertEquals("Malmö Triangeln", triangeln.getTitle());
        // The marker is clicked, then its info window, as a user would. After that the screen
        // finishes with RESULT_OK and returns the Point under STOP_POINT.
        map.click(triangeln);
        map.clickInfoWindow(triangeln);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Malmö Triangeln", ((Point) shadowOf(activity).getResultIntent().getSerializableExtra("STOP_POINT")).name);
    }
}
