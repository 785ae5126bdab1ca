/*
 * Runs Robolectric tests of the journey planner against TravelServer: the results list, journey
 * details, the stops of a leg, ticket purchase, the map, the price dialog, the mode, change-time
 * and walking options, real-time rows on recycled views, and error dialogs. search() builds the
 * base extras, and a test adds option extras to them. results() waits for the listed journeys, and
 * next() builds whichever screen the previous one started, from the intent it started it with.
 * text() reads a freshly bound row, lines() collects each leg's line description, and late() makes
 * a three-minute delay. Every asynchronous load is waited for with Screens.await before anything
 * is asserted.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.cytatia.bim.RegisterActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTime;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteStop;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import standin.TravelServer;

/** Journeys, their legs, the stops of a leg and the map, against the travel server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest {

    @Before
    public void setUp() throws Exception {
        // Started before every test so each search, stop list and map request gets an answer.
        TravelServer.start();
    }

    /** The intent that TravelPlanFragment.startSearch and launchSearch send for two stops. */
    static Intent search(String from, String to) {
        // Only the two selpoint values vary; the names, direction, time, date and priority are
        // fixed. putExtra replaces a key already set, which the walking test uses to rename
        // from_name and to_name.
        Intent intent = new Intent().putExtra("from_name", "Västra Hamnen").putExtra("to_name", "Hyllie")
                .putExtra("selpointfr", from).putExtra("selpointto", to).putExtra("selDirection", 0)
                .putExtra("inpTime", "0815").putExtra("inpDate", "261217").putExtra("option_priority", 0);
        return intent;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is taken off the queue, so a later call returns the next started activity.
        Intent started = shadowOf(from).getNextStartedActivity();
        // The started intent must target the expected screen before that screen is built with it.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter build a new row, so the text is read as the adapter
        // binds it, whatever is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The results screen of a search, once its journeys are there. */
    static ListView results(Intent search) {
        TravelAlternatives results = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
        ListView list = (ListView) results.findViewById(R.id.travel_alternatives_list);
        // The wait lasts until at least one journey is listed.
        await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** The line of every leg of the listed journeys, as a leg row names it. */
    static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every route link of every listed journey is included.
            for (RouteLink link : ((Journey) list.getAdapter().getItem(i)).routeLinks) {
                lines.add(link.line.getLineDescription());
            }
        }
        return lines;
    }

    @Test
    public void searchListsJourneysThenLegsStopsAndMap() {
        TravelAlternatives results = Robolectric.buildActivity(TravelAlternatives.class, search("|80160|0", "|80140|0")).setup().get();
        ListView list = (ListView) results.findViewById(R.id.travel_alternatives_list);
        await(() -> list.getAdapter().getCount() > 0);

        // Five journeys from Västra Hamnen to Hyllie, with a change at Malmö C, in time order.
        assertEquals(5, list.getAdapter().getCount());
        // The first compared value is the requested departure time, so no journey may leave before
        // it. Plain string comparison orders these timestamps because they share one fixed-width
        // layout.
        String previous = "2026-12-17T08:15:00";
        for (int i = 0; i < 5; i++) {
            Journey journey = (Journey) list.getAdapter().getItem(i);
            assertTrue(journey.depDateTime.compareTo(previous) >= 0);
            previous = journey.depDateTime;
        }
        // trim() drops whitespace the row may put around a time; the first journey leaves at 08:22
        // and arrives at 08:45.
        assertEquals("08:22", text(list, 0, R.id.travel_alternatives_row_place_avg).trim());
        assertEquals("08:45", text(list, 0, R.id.travel_alternatives_row_place_ank).trim());
        // The changes column shows "1" for the change at Malmö C.
        assertEquals("1", text(list, 0, R.id.travel_alternatives_row_place_byten));
        assertNotNull(TravelUtils.getIcon("Stadsbuss"));

        // A journey opens its two legs.
        shadowOf(list).performItemClick(0);
        JourneyDetails details = next(results, JourneyDetails.class);
        ListView legs = (ListView) details.findViewById(R.id.journey_details_list);
        // Two legs: the first from Västra Hamnen, the second from Malmö C on city bus 2.
        assertEquals(2, legs.getAdapter().getCount());
        assertEquals("Malmö Västra Hamnen", text(legs, 0, R.id.route_row_name_from));
        assertEquals("Malmö C", text(legs, 1, R.id.route_row_name_from));
        assertEquals("Stadsbuss 2", text(legs, 1, R.id.route_row_line_type_name));

        // Buying a ticket for it hands its journey ticket key to the ticket part.
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_buy_ticket));
        Intent buy = shadowOf(details).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("se.cytatia.bim.ticketpurchase.START", buy.getAction());
        assertEquals("80160-80140", buy.getStringExtra("JourneyTicketKey"));

        // The second leg lists the stops from Malmö C to Hyllie.
        shadowOf(legs).performItemClick(1);
        RouteLinkDetailsActivity stops = next(details, RouteLinkDetailsActivity.class);
        ListView stopList = (ListView) stops.findViewById(R.id.list);
        // The stop list loads asynchronously; its adapter appears once loaded.
        await(() -> stopList.getAdapter() != null);
        // Six stops, from Malmö C leaving at 08:30 to Malmö Hyllie.
        assertEquals(6, stopList.getAdapter().getCount());
        assertEquals("Malmö C", text(stopList, 0, R.id.stop));
        assertEquals("08:30", text(stopList, 0, R.id.time).trim());
        assertEquals("Malmö Hyllie", text(stopList, 5, R.id.stop));

        // The map: a line per leg in its line type's colour, a marker at each leg's start and one
        // at the destination, at the stops' RT90 positions converted (Västra Hamnen 6168510, 1321779: 55.613303 N,
        // 12.976601 E by PROJ).
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_show_map));
        RouteMapActivity screen = next(details, RouteMapActivity.class);
        GoogleMap map = ((MapView) screen.findViewById(R.id.map)).getMap();
        // The map fills asynchronously; three markers mean both legs' starts and the destination
        // are placed.
        await(() -> map.getMarkers().size() == 3);
        assertEquals(2, map.getPolylines().size());
        // An opaque ARGB colour is expected for the second leg's line type.
        assertEquals(0xFF2E8B57, map.getPolylines().get(1).getColor());
        List<Marker> markers = map.getMarkers();
        assertEquals("Västra Hamnen", markers.get(0).getTitle());
        // A tolerance of 0.00002 degrees is about 2 m of latitude.
        assertEquals(55.613303, markers.get(0).getPosition().latitude, 0.00002);
        assertEquals(12.976601, markers.get(0).getPosition().longitude, 0.00002);
        assertEquals("Malmö C", markers.get(1).getTitle());
        assertEquals("Hyllie", markers.get(2).getTitle());
        // Each leg's line reaches the next marker: the change stop, then the destination.
        List<LatLng> first = map.getPolylines().get(0).getPoints(), second = map.getPolylines().get(1).getPoints();
        // The last point of each polyline must equal the next marker, which shows the lines join
        // up at the stops.
        assertEquals(markers.get(1).getPosition(), first.get(first.size() - 1));
        assertEquals(markers.get(2).getPosition(), second.get(second.size() - 1));
    }

    @Test
    public void onlyJourneysOfTheTickedModesAreListed() {
        // City bus unticked: to Värnhemstorget, which line 5 also serves, regional bus 171 alone.
        List<String> lines = lines(results(search("|80000|0", "|80130|0").putExtra("transportMode", "30")));
        assertFalse(lines.contains("Stadsbuss 5"));
        assertTrue(lines.contains("Regionbuss 171"));

        // Only the regional bus ticked: to Lund C line 171 alone, not the train. Two zones cost twice a zone's fare.
        ListView toLund = results(search("|80000|0", "|81000|0").putExtra("transportMode", "2"));
        assertEquals(Set.of("Regionbuss 171"), new HashSet<String>(lines(toLund)));
        Journey journey = (Journey) toLund.getAdapter().getItem(0);
        // The first price of the Lund journey is 48.00, and its ticket key joins the from and to
        // stop numbers.
        assertEquals("48.00", journey.prices.get(0).getPrice());
        assertEquals("80000-81000", journey.prices.get(0).journeyTicketKey);
    }

    @Test
    public void tenMinutesMoreForAChangeTakeALaterConnection() {
        // Line 5 reaches Malmö C at 08:28; with a change of at least 12 minutes line 2 leaves at 08:45, not 08:30.
        ListView list = results(search("|80160|0", "|80140|0").putExtra("option_change_time", 2));
        assertEquals("08:22", text(list, 0, R.id.travel_alternatives_row_place_avg).trim());
        // The departure stays at 08:22 and the arrival moves to 09:00.
        assertEquals("09:00", text(list, 0, R.id.travel_alternatives_row_place_ank).trim());
    }

    @Test
    public void aPlaceOrPositionIsReachedByWalkingToOrFromItsNearestStop() {
        // From my position by Stortorget to Malmöhus slott, walking slowly (60 m a minute): 186 m to
        // Stortorget, line 2 to Gustav Adolfs torg, then 725 m on foot.
        Intent search = search("|55.605:13.0038|3", "|90001|2").putExtra("from_name", "Min position")
                .putExtra("to_name", "Malmöhus slott").putExtra("option_walking_speed", 1);
        TravelAlternatives results = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
        ListView list = (ListView) results.findViewById(R.id.travel_alternatives_list);
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals("08:28", text(list, 0, R.id.travel_alternatives_row_place_avg).trim());
        // Three legs but "0" changes, so walking legs are not counted as changes.
        assertEquals("0", text(list, 0, R.id.travel_alternatives_row_place_byten));

        shadowOf(list).performItemClick(0);
        JourneyDetails details = next(results, JourneyDetails.class);
        ListView legs = (ListView) details.findViewById(R.id.journey_details_list);
        assertEquals(3, legs.getAdapter().getCount());
        assertEquals("Min position", text(legs, 0, R.id.route_row_name_from));
        assertEquals("Gång", text(legs, 0, R.id.route_row_line_type_name));
        // The first walk ends at 08:32, with departure from the position at 08:28.
        assertEquals("08:32", text(legs, 0, R.id.route_row_arr_date_time).trim());
        assertEquals("Stadsbuss 2", text(legs, 1, R.id.route_row_line_type_name));
        assertEquals("Malmö Gustav Adolfs torg", text(legs, 2, R.id.route_row_name_from));
        assertEquals("Gång", text(legs, 2, R.id.route_row_line_type_name));
        assertEquals("Malmöhus slott", text(legs, 2, R.id.route_row_name_to));
        // The final walk of 725 m reaches Malmöhus slott at 08:47.
        assertEquals("08:47", text(legs, 2, R.id.route_row_arr_date_time).trim());
    }

    @Test
    public void thePriceListStillShowsItsPricesWhenThePhoneTurns() {
        Journey journey = (Journey) results(search("|80000|0", "|81000|0")).getAdapter().getItem(0);
        // The journey travels to JourneyDetails as an extra, without a new search.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyDetails.class).putExtra(JourneyDetails.JOURNEY, journey);
        ActivityController<JourneyDetails> controller = Robolectric.buildActivity(JourneyDetails.class, intent).setup();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_show_prices));
        // recreate() destroys and rebuilds the activity the way a configuration change such as
        // turning the phone does.
        controller.recreate();
        // The price dialog must be showing again after the rebuild, not just exist.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView prices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, prices.getAdapter().getCount());
        // The row shows the price 48.00 followed by " kr".
        assertEquals("48.00 kr", text(prices, 0, android.R.id.text2));
    }

    /** A delay of three minutes at departure and arrival. */
    static RealTime late() {
        RealTimeInfo info = new RealTimeInfo();
        // With the affect flags set to 1, both the departure and arrival deviations of 3 minutes
        // apply.
        info.depDeviationAffect = 1;
        info.depTimeDeviation = 3;
        info.arrDeviationAffect = 1;
        info.arrTimeDeviation = 3;
        RealTime realTime = new RealTime();
        realTime.realTimeInfoList.add(info);
        return realTime;
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnRealTime() {
        // The first leg is late; the row it leaves behind shows the second leg, which has no real-time data.
        Journey journey = (Journey) results(search("|80160|0", "|80140|0")).getAdapter().getItem(0);
        // The delay is set on the first leg before the journey is put into the intent, so the
        // details screen gets it.
        journey.routeLinks.get(0).realTime = late();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyDetails.class).putExtra(JourneyDetails.JOURNEY, journey);
        ListView legs = (ListView) Robolectric.buildActivity(JourneyDetails.class, intent).setup().get().findViewById(R.id.journey_details_list);
        // Row 0's view, bound to the late leg, is passed as convertView for row 1, so any
        // strike-through or icon left over from the late leg would show here.
        View row = legs.getAdapter().getView(1, legs.getAdapter().getView(0, null, legs), legs);
        // Masking with STRIKE_THRU_TEXT_FLAG gives 0 only when the time is not struck through.
        assertEquals(0, ((TextView) row.findViewById(R.id.route_row_dep_date_time)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(0, ((TextView) row.findViewById(R.id.route_row_arr_date_time)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // Both triangles must be back to the ogt_timetable drawable that a leg without real-time
        // data uses.
        assertEquals(R.drawable.ogt_timetable, shadowOf(((ImageView) row.findViewById(R.id.route_row_trianglefrom)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ogt_timetable, shadowOf(((ImageView) row.findViewById(R.id.route_row_triangleto)).getDrawable()).getCreatedFromResId());

        // The same for the stops of a leg: the first is late, the second has no real-time data.
        Intent stops = new Intent().putExtra("route_link_key", journey.routeLinks.get(1).line.routeLinkKey).putExtra("title", "Stadsbuss 2");
        ListView stopList = (ListView) Robolectric.buildActivity(RouteLinkDetailsActivity.class, stops).setup().get().findViewById(R.id.list);
        await(() -> stopList.getAdapter() != null);
        ((RouteStop) stopList.getAdapter().getItem(0)).realTime = late();
        row = stopList.getAdapter().getView(1, stopList.getAdapter().getView(0, null, stopList), stopList);
        assertEquals(0, ((TextView) row.findViewById(R.id.time)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void theMapStillLoadsAfterAPauseWhileLoading() {
        Journey journey = (Journey) results(search("|80160|0", "|80140|0")).getAdapter().getItem(0);
        Intent path = new Intent().putExtra("from", "Västra Hamnen").putExtra("to", "Hyllie")
                .putExtra("key", journey.journeyResultKey).putExtra("seq", journey.sequenceNo);
        ActivityController<RouteMapActivity> controller = Robolectric.buildActivity(RouteMapActivity.class, path).setup();
        // The pause and resume come right after setup, while the path may still be loading.
        controller.pause().resume();
        GoogleMap map = ((MapView) controller.get().findViewById(R.id.map)).getMap();
        // The wait must still reach three markers after the pause and resume.
        await(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void aTimeWithoutItsDateShowsNoTime() {
        // A time of "08:15:00" with no date gives an empty string rather than a time.
        assertEquals("", TravelUtils.formatTimeWithOffset("08:15:00", "5"));
    }

    @Test
    public void errorAnswersShowTheErrorDialog() {
        // Turning Torso's nearest stop is Västra Hamnen itself.
        Robolectric.buildActivity(TravelAlternatives.class, search("|90002|2", "|80160|0")).setup();
        // The search answers with an error, which the results screen shows as a dialog.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Journeys are found between two different stops only", shadowOf(dialog).getMessage().toString());

        // A journey path answer with an error holds no ResultXML.
        Intent path = new Intent().putExtra("from", "A").putExtra("to", "B").putExtra("key", "none").putExtra("seq", "0");
        Robolectric.buildActivity(RouteMapActivity.class, path).setup();
        // ShadowDialog keeps returning the first dialog until another is shown, so the wait is for
        // a dialog other than that one.
        await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("Unknown journey", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
