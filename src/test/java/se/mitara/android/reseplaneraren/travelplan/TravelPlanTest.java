/*
 * Robolectric tests that drive the travel form (TravelplanActivity), the stop search
 * (RefinedSearch) and the options screen (TravelOptionsActivity) through clicks, menu items and
 * dialogs, with TravelServer started before each test. The tests then check the intents and
 * results these screens hand on. The static helpers clickButton, search and names do the repeated
 * dialog, menu and list steps. Together with the Screens helpers pick, stop, clickMenu and await,
 * they keep the test bodies to user actions and assertions. StopHistory is read and written
 * through the shared application, so entries added in one step of a test show up in the later
 * steps of that test.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;
import static se.mitara.android.reseplaneraren.Screens.clickMenu;
import static se.mitara.android.reseplaneraren.Screens.pick;
import static se.mitara.android.reseplaneraren.Screens.stop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.point.LegacyPoint;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.StopHistory;
import standin.TravelServer;

/** The travel form, the stop search, the options and the transport modes, against the travel server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TravelPlanTest {
    /**
     * The Robolectric application. It serves as the context for StopHistory, permissions, system
     * services and hand-built intents.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started ahead of any activity that the tests build, so the server is up before the
        // screens make their first requests.
        TravelServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Clicks one of the dialog's buttons, then runs what is queued on the paused main looper. Work
     * that the click posts to the main thread has then run before the caller checks the result.
     */
    static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the search from the form's menu and returns the started intent, asserting it targets
     * TravelAlternatives. getNextStartedActivity takes the intent off Robolectric's queue, so a
     * second search returns the next one and not the same intent again.
     */
    static Intent search(Activity form) {
        clickMenu(form, R.id.menu_search);
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(TravelAlternatives.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Collects the Point names shown in the list, skipping the header rows. A ListView with
     * headers wraps its adapter, and the wrapper counts the headers first. With one header and two
     * stops, getCount is 3 and i runs over 1 and 2.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            names.add(((Point) adapter.getItem(i)).name);
        }
        return names;
    }

    @Test
    public void searchWithTwoChosenStopsReachesTheResultsWithTheirExtras() {
        ActivityController<TravelplanActivity> controller = Robolectric.buildActivity(TravelplanActivity.class).setup();
        TravelplanActivity form = controller.get();
        pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
        pick(form, R.id.travelplan_stopfieldto, stop("80120", "Malmö Triangeln"));
        assertEquals("Malmö C", ((EditText) form.findViewById(R.id.travelplan_stopfieldfrom)).getText().toString());
        // Choosing arrival is what turns selDirection to 1 below.
        form.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton).performClick();

        Intent now = search(form);
        assertEquals("Malmö C", now.getStringExtra("from_name"));
        assertEquals("Malmö Triangeln", now.getStringExtra("to_name"));
        // A stop's id sits between bars with a trailing 0, while a position in the next test ends
        // in 3.
        assertEquals("|80000|0", now.getStringExtra("selpointfr"));
        assertEquals("|80120|0", now.getStringExtra("selpointto"));
        assertEquals(1, now.getIntExtra("selDirection", -1));
        assertTrue(now.getBooleanExtra("justnu", false));
        // The two picked stops add two entries to this history list.
        assertEquals(2, StopHistory.loadHistory(app, true).size());

        // A chosen time goes with the next search instead of "just now".
        form.findViewById(R.id.travelplan_timefield).performClick();
        // The click shows the picker through the main looper, so it must be idled before
        // getLatestDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, 11, 24);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(5);
        // Confirming applies the picked day and time to the form.
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
        // DatePicker counts months from zero, so 11 shows up as month 12 in the description.
        assertEquals("2026-12-24 08:05", ((TextView) form.findViewById(R.id.travelplan_timefield_description)).getText().toString());
        Intent later = search(form);
        // inpTime is hour and minute without a separator, and inpDate is a two-digit year, month
        // and day.
        assertEquals("0805", later.getStringExtra("inpTime"));
        assertEquals("261224", later.getStringExtra("inpDate"));
        // Once a time is chosen, the just-now flag is left out altogether rather than set to
        // false.
        assertFalse(later.hasExtra("justnu"));

        // The phone turned: the form made anew shows and searches the picked time.
        form = controller.recreate().get();
        // The recreated form still shows the picked time, so the choice outlives the old activity
        // instance.
        assertEquals("2026-12-24 08:05", ((TextView) form.findViewById(R.id.travelplan_timefield_description)).getText().toString());
        assertEquals("0805", search(form).getStringExtra("inpTime"));

        // From and to are kept for the next visit.
        TravelplanActivity again = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        // This is a new activity with no saved state, so the destination must come from what the
        // form stores beyond its instance state.
        assertEquals("Malmö Triangeln", ((EditText) again.findViewById(R.id.travelplan_stopfieldto)).getText().toString());
    }

    @Test
    public void myPositionGetsAFreshFixForEverySearch() {
        // Fine location permission, an enabled GPS provider and a first fix are all in place
        // before the form starts, so the position is there on the first search.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(55.6050, 13.0038));
        ActivityController<TravelplanActivity> controller = Robolectric.buildActivity(TravelplanActivity.class).setup();
        TravelplanActivity form = controller.get();
        Point me = stop("-1", form.getString(R.string.my_position));
        me.type = Point.LOCATION;
        pick(form, R.id.travelplan_stopfieldfrom, me);
        pick(form, R.id.travelplan_stopfieldto, stop("80120", "Malmö Triangeln"));

        clickMenu(form, R.id.menu_search);
        // The position search's intent is awaited and peeked for, not taken at once as search()
        // does between two stops.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        // A position is sent as latitude and longitude joined by a colon, followed by the type 3.
        assertEquals("|55.605:13.0038|3", shadowOf(form).getNextStartedActivity().getStringExtra("selpointfr"));

        // Back on the form after the user has moved: the next search asks for the new position.
        controller.pause().stop();
        // The user moves while the form is stopped, so the fix below differs from the first one.
        shadowOf(manager).simulateLocation(fix(55.5943, 13.0004));
        // The form comes back through the full restart path before the second search.
        controller.restart().start().resume();
        clickMenu(form, R.id.menu_search);
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        // The new coordinates show that the second search used the new fix and not the first
        // position again.
        assertEquals("|55.5943:13.0004|3", shadowOf(form).getNextStartedActivity().getStringExtra("selpointfr"));
        // Of the two points picked, only one appears in this history list.
        assertTrue(StopHistory.loadHistory(app, false).size() == 1);
    }

    /**
     * Builds a GPS fix stamped with the current time, so a fix made later carries a greater time
     * than an earlier one.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void aTransportModeLoadWhoseAnswerCameAsTheUserLeftStartsAgainOnResume() {
        // The answer is fetched at once and waits on the main thread when the screen pauses.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<TravelOptionsActivity> controller = Robolectric.buildActivity(TravelOptionsActivity.class).setup();
        controller.get().findViewById(R.id.travelplan_traficmenasbutton).performClick();
        // The pause and resume come after the load has been started by the click.
        controller.pause().resume();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Six modes, the same count as the full list checked in the transport mode test.
        assertEquals(6, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void aPointRestoredFromItsStringIsThePointSaved() {
        Point point = stop("80120", "Malmö Triangeln");
        point.x = "6166334";
        point.y = "1323192";
        Point restored = new Point();
        // A full save and restore through the Point's string form.
        restored.restoreFromString(point.getStringRepresentation());
        // STOP_AREA was never set here, so it is the type that the stop() helper's point carries.
        assertEquals(List.of("Malmö Triangeln", "80120", "STOP_AREA", "6166334", "1323192"),
                Arrays.asList(restored.name, restored.id, restored.type, restored.x, restored.y));

        LegacyPoint legacy = new LegacyPoint();
        // LegacyPoint reads a bar-separated name, id, type, x and y, and keeps the coordinates in
        // xCoordinate and yCoordinate.
        legacy.restoreFromString("Malmö C|80000|STOP_AREA|6167982|1323253");
        LegacyPoint again = new LegacyPoint();
        // The string LegacyPoint writes must parse back to the same five fields.
        again.restoreFromString(legacy.getStringRepresentation());
        assertEquals(List.of("Malmö C", "80000", "STOP_AREA", "6167982", "1323253"),
                Arrays.asList(again.name, again.id, again.type, again.xCoordinate, again.yCoordinate));
    }

    @Test
    public void nameSearchListsTheServersStopsAndAnEmptyTextSearchesNothing() {
        // Two history entries, added before the search screen opens.
        StopHistory.add(app, stop("80210", "Malmö Stortorget"));
        StopHistory.add(app, stop("80140", "Malmö Hyllie"));
        // showposition lets the search offer places, as the slott search below shows.
        Intent start = new Intent(app, RefinedSearch.class).putExtra("showposition", true).putExtra("requestCode", 1);
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, start).setup().get();
        ListView list = (ListView) search.findViewById(R.id.stops_detail_list);
        EditText field = (EditText) search.findViewById(R.id.stops_detail_searchfield);
        // Hyllie was added last and is listed first, so the history shows the newest entry at the
        // top.
        assertEquals(List.of("Malmö Hyllie", "Malmö Stortorget"), names(list));

        field.setText("torg");
        // The wait also requires Hyllie to be gone, so it lasts until the server's matches have
        // replaced the history rows.
        await(() -> !names(list).isEmpty() && !names(list).contains("Malmö Hyllie"));
        // The four matches for torg are listed in this exact order.
        assertEquals(List.of("Malmö Gustav Adolfs torg", "Malmö Stortorget", "Malmö Möllevångstorget", "Malmö Värnhemstorget"), names(list));
        // Places are offered when the caller allows them.
        field.setText("slott");
        await(() -> names(list).contains("Malmöhus slott"));

        field.setText("");
        // An empty text leaves no loader with id 0, and the list falls back to the history.
        assertNull(search.getSupportLoaderManager().getLoader(0));
        assertEquals(List.of("Malmö Hyllie", "Malmö Stortorget"), names(list));

        // A long press removes a history entry after asking.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        // Confirming the question deletes the first row after the headers, which is Hyllie.
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Malmö Stortorget"), names(list));
        // The removal reaches the stored history, not just the list on screen.
        assertEquals(1, StopHistory.loadHistory(app, false).size());

        // A chosen row goes back to the form.
        field.setText("trian");
        await(() -> names(list).contains("Malmö Triangeln"));
        // Clicks the first row after the headers, the first match for trian.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The chosen row comes back as a serialized Point under STOP_POINT, with its id, type and
        // x coordinate as the server gave them.
        Point chosen = (Point) shadowOf(search).getResultIntent().getSerializableExtra("STOP_POINT");
        assertEquals("80120", chosen.id);
        assertEquals(Point.STOP_AREA, chosen.type);
        assertEquals("6166334", chosen.x);
        assertTrue(search.isFinishing());
    }

    @Test
    public void optionsComeBackToTheForm() {
        TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        form.findViewById(R.id.options).performClick();
        // The form opens the options screen for a result, and Robolectric records the request code
        // along with the intent.
        IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(TravelOptionsActivity.class.getName(), opened.intent.getComponent().getClassName());

        // The options screen is built from the form's own intent, as it would be when started from
        // the form.
        TravelOptionsActivity options = Robolectric.buildActivity(TravelOptionsActivity.class, opened.intent).setup().get();
        // Normal walking speed is checked when the screen opens.
        assertTrue(((RadioButton) options.findViewById(R.id.travel_options_walkingspeed_normal)).isChecked());
        options.findViewById(R.id.travel_options_priority_fewest_changes).performClick();
        options.findViewById(R.id.travel_options_changetime_plus_ten).performClick();
        options.findViewById(R.id.travel_options_walkingspeed_slow).performClick();
        ((CompoundButton) options.findViewById(R.id.travel_options_switch_stop)).setChecked(true);
        clickMenu(options, R.id.menu_done);
        assertTrue(options.isFinishing());
        // Hands the options' result intent back to the form, as if the options screen had
        // returned.
        shadowOf(form).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());

        pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
        pick(form, R.id.travelplan_stopfieldto, stop("80140", "Malmö Hyllie"));
        Intent results = search(form);
        // The choices arrive as numbers: fewest changes gives priority 1, plus ten gives change
        // time 2, slow walking gives speed 1 and the switch gives change stop 1.
        assertEquals(1, results.getIntExtra("option_priority", -1));
        assertEquals(2, results.getIntExtra("option_change_time", -1));
        assertEquals(1, results.getIntExtra("option_walking_speed", -1));
        assertEquals(1, results.getIntExtra("option_change_stop", -1));
    }

    @Test
    public void transportModeDialogListsTheServersModesAndAnErrorReenablesTheButton() {
        ActivityController<TravelOptionsActivity> controller = Robolectric.buildActivity(TravelOptionsActivity.class).setup();
        TravelOptionsActivity options = controller.get();
        Button button = (Button) options.findViewById(R.id.travelplan_traficmenasbutton);
        // The click starts loading the modes from the server.
        button.performClick();
        // A load that a pause cancels starts again on resume.
        controller.pause().resume();
        // The mode list is shown as a dialog once the load has finished.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView modes = dialog.getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            names.add(modes.getAdapter().getItem(i).toString());
        }
        assertEquals(List.of("City bus", "Regional bus", "Local train", "Öresund train", "Ferry", "Car"), names);
        // Clicks the fifth row, Ferry, at position 4.
        modes.performItemClick(modes.getAdapter().getView(4, null, modes), 4, 4);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        TextView description = (TextView) options.findViewById(R.id.travelplan_traficmeans_description);
        // The description reads as five of six modes chosen.
        assertEquals(options.getString(R.string.d_of_d, 5, 6), description.getText().toString());
        clickMenu(options, R.id.menu_done);
        Intent result = shadowOf(options).getResultIntent();
        // The chosen modes are the first five in the list, and their values 1, 2, 4, 8 and 16 add
        // up to 31. Car's value is not in the sum.
        assertEquals(1 + 2 + 4 + 8 + 16, result.getIntExtra("option_traffic_means", -1));
        assertEquals("City bus, Regional bus, Local train, Öresund train, Ferry", result.getStringExtra("transport_mode_description"));

        // customerParam is a static field shared by the whole test run. Another value here makes
        // the server answer with an error, and the finally block puts the old value back for later
        // tests.
        String customer = AppConfig.customerParam;
        AppConfig.customerParam = "customer=nobody";
        try {
            TravelOptionsActivity other = Robolectric.buildActivity(TravelOptionsActivity.class).setup().get();
            Button retry = (Button) other.findViewById(R.id.travelplan_traficmenasbutton);
            retry.performClick();
            // Waits until a dialog other than the mode list appears, which is the error dialog.
            await(() -> ShadowDialog.getLatestDialog() != dialog);
            // The error title is the resource formatted with 2.
            assertEquals(other.getString(R.string.dialog_server_error_title, 2),
                    shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            // After the error the button is enabled again, so the user can retry.
            assertTrue(retry.isEnabled());
        } finally {
            AppConfig.customerParam = customer;
        }
    }
}
