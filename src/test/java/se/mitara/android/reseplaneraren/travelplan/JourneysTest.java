package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import se.cytatia.bim.RegisterActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import standin.TravelServer;

/** Journeys, their legs, the stops of a leg and the map, against the travel server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest {

    @Before
    public void setUp() throws Exception {
        TravelServer.start();
    }

    /** The intent that TravelPlanFragment.startSearch and launchSearch send for two stops. */
    static Intent search(String from, String to) {
        Intent intent = new Intent().putExtra("from_name", "Västra Hamnen").putExtra("to_name", "Hyllie")
                .putExtra("selpointfr", from).putExtra("selpointto", to).putExtra("selDirection", 0)
                .putExtra("inpTime", "0815").putExtra("inpDate", "261217").putExtra("option_priority", 0);
        return intent;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsJourneysThenLegsStopsAndMap() {
        TravelAlternatives results = Robolectric.buildActivity(TravelAlternatives.class, search("|80160|0", "|80140|0")).setup().get();
        ListView list = (ListView) results.findViewById(R.id.travel_alternatives_list);
        await(() -> list.getAdapter().getCount() > 0);

        // Five journeys from Västra Hamnen to Hyllie, with a change at Malmö C, in time order.
        assertEquals(5, list.getAdapter().getCount());
        String previous = "2026-12-17T08:15:00";
        for (int i = 0; i < 5; i++) {
            Journey journey = (Journey) list.getAdapter().getItem(i);
            assertTrue(journey.depDateTime.compareTo(previous) >= 0);
            previous = journey.depDateTime;
        }
        assertEquals("08:22", text(list, 0, R.id.travel_alternatives_row_place_avg).trim());
        assertEquals("08:45", text(list, 0, R.id.travel_alternatives_row_place_ank).trim());
        assertEquals("1", text(list, 0, R.id.travel_alternatives_row_place_byten));
        assertNotNull(TravelUtils.getIcon("Stadsbuss"));

        // A journey opens its two legs.
        shadowOf(list).performItemClick(0);
        JourneyDetails details = next(results, JourneyDetails.class);
        ListView legs = (ListView) details.findViewById(R.id.journey_details_list);
        assertEquals(2, legs.getAdapter().getCount());
        assertEquals("Malmö Västra Hamnen", text(legs, 0, R.id.route_row_name_from));
        assertEquals("Malmö C", text(legs, 1, R.id.route_row_name_from));
        assertEquals("Stadsbuss 2", text(legs, 1, R.id.route_row_line_type_name));

        // Buying a ticket for it hands its journey ticket key to the ticket part.
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_buy_ticket));
        Intent buy = shadowOf(details).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("se.cytatia.bim.ticketpurchase.START", buy.getAction());
        assertEquals("MA-MA", buy.getStringExtra("JourneyTicketKey"));

        // The second leg lists the stops from Malmö C to Hyllie.
        shadowOf(legs).performItemClick(1);
        RouteLinkDetailsActivity stops = next(details, RouteLinkDetailsActivity.class);
        ListView stopList = (ListView) stops.findViewById(R.id.list);
        await(() -> stopList.getAdapter() != null);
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
        await(() -> map.getMarkers().size() == 3);
        assertEquals(2, map.getPolylines().size());
        assertEquals(0xFF2E8B57, map.getPolylines().get(1).getColor());
        List<Marker> markers = map.getMarkers();
        assertEquals("Västra Hamnen", markers.get(0).getTitle());
        assertEquals(55.613303, markers.get(0).getPosition().latitude, 0.00002);
        assertEquals(12.976601, markers.get(0).getPosition().longitude, 0.00002);
        assertEquals("Malmö C", markers.get(1).getTitle());
        assertEquals("Hyllie", markers.get(2).getTitle());
    }

    @Test
    public void errorAnswersShowTheErrorDialog() {
        Robolectric.buildActivity(TravelAlternatives.class, search("|90001|2", "|80140|0")).setup();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Journeys are found between two different stops only", shadowOf(dialog).getMessage().toString());

        // A journey path answer with an error holds no ResultXML.
        Intent path = new Intent().putExtra("from", "A").putExtra("to", "B").putExtra("key", "none").putExtra("seq", "0");
        Robolectric.buildActivity(RouteMapActivity.class, path).setup();
        await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("Unknown journey", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
