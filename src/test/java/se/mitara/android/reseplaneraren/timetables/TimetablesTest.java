/*
 * Runs Robolectric tests of the timetable screens against a TravelServer started before each test:
 * searching lines, listing a search text, downloading a tapped timetable and opening it, deleting
 * checked entries, and the update check. Helpers build a screen and then wait on its asynchronous
 * loads with Screens.await. saved() writes an empty file and its entry through TimetableFiles, so
 * the saved-timetables screen has entries without a download. Tests compare list contents through
 * names(), which takes each adapter item's toString text.
 */
package se.mitara.android.reseplaneraren.timetables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.await;
import static se.mitara.android.reseplaneraren.Screens.clickMenu;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfoOld;
import se.mitara.android.reseplaneraren.util.TimetableFiles;
import standin.TravelServer;

/** Saved timetables, their search, download, deletion and update check, against the travel server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimetablesTest {

    @Before
    public void setUp() throws Exception {
        // Started before every test so each screen's requests get an answer; saved() points its
        // URLs at TravelServer.PORT on 127.0.0.1.
        TravelServer.start();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The adapter null check sits in the loop condition, so a list with no adapter yet gives
        // an empty list and a readable assertion failure instead of a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    /** Searches the text and returns the screen once its results are listed. */
    private static TimetablesSearchActivity search(String text) {
        // setup() takes the activity through create, start and resume, so its views exist right
        // away.
        TimetablesSearchActivity activity = Robolectric.buildActivity(TimetablesSearchActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The text is typed only once the traffic spinner has an adapter.
        await(() -> ((Spinner) activity.findViewById(R.id.traffic_spinner)).getAdapter() != null);
        ((EditText) activity.findViewById(R.id.line_field)).setText(text);
        // Waiting for a count above zero means an adapter with no rows keeps the wait going.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    /** Saves a timetable as a download would: its file and its entry. */
    private static TimetableInfo saved(String name, String ref, String file) throws Exception {
        TimetableInfo info = new TimetableInfo();
        info.setTimetableName(name);
        // The same text is set as both the timetable name and the name.
        info.setName(name);
        info.setTimetableRef(ref);
        info.setUrl("http://127.0.0.1:" + TravelServer.PORT + "/timetables/" + file);
        // createNewFile returns false when the file already exists, which fails this assertion;
        // the file is left empty, and only its presence marks the download.
        assertTrue(new File(info.getAbsoluteFile(RuntimeEnvironment.getApplication())).createNewFile());
        // The entry is recorded after its file exists, as after a finished download.
        TimetableFiles.addTimetable(RuntimeEnvironment.getApplication(), info);
        return info;
    }

    @Test
    public void searchByTextListsMatchingTimetablesBySection() {
        TimetablesSearchActivity activity = search("linje");
        // City buses come before regional buses, and regional 171 comes before 169, so the list
        // keeps its sections and the order within them rather than sorting.
        assertEquals(List.of("Stadsbuss Helsingborg linje 1", "Stadsbuss Malmö linje 2", "Stadsbuss Malmö linje 5",
                "Regionbuss linje 171", "Regionbuss linje 169"), names((ListView) activity.findViewById(android.R.id.list)));
    }

    @Test
    public void theListOfASearchTextWithASpaceHoldsItsTimetables() {
        // LINE_EXTRA hands the search text, space included, straight to the list screen without
        // going through the search screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimetablesListActivity.class)
                .putExtra(TimetablesListActivity.LINE_EXTRA, "malmö linje");
        TimetablesListActivity activity = Robolectric.buildActivity(TimetablesListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Either an adapter or an alert dialog ends the wait, so a failed load is reported by the
        // list assertion below.
        await(() -> list.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(List.of("Stadsbuss Malmö linje 2", "Stadsbuss Malmö linje 5"), names(list));
    }

    @Test
    public void equalEntriesAreOneInAHashSet() {
        // The set is typed Object so it can hold both TimetableInfo and TimetableInfoOld.
        HashSet<Object> set = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            TimetableInfo info = new TimetableInfo();
            info.setTimetableName("Regionbuss linje 171");
            info.setTimetableRef("RB171");
            TimetableInfoOld old = new TimetableInfoOld();
            old.setTimetableName("Regionbuss linje 171");
            old.setTimetableRef("RB171");
            set.add(info);
            set.add(old);
        }
        // Two rounds add equal values of each class, so a size of 2 means equal objects of one
        // class collapse, while a TimetableInfo and a TimetableInfoOld with the same name and ref
        // stay distinct.
        assertEquals(2, set.size());
    }

    @Test
    public void tapDownloadsTheFileWhichThenIsAmongTheSavedOnes() {
        TimetablesSearchActivity activity = search("171");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The item is read before the click so its file path is known for the checks below.
        TimetableInfo info = (TimetableInfo) list.getAdapter().getItem(0);
        // The click on row 0 starts the download; the wait ends when the screen starts another
        // activity.
        list.performItemClick(null, 0, 0);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        File file = new File(info.getAbsoluteFile(activity));
        assertTrue(file.length() > 0);
        // getNextStartedActivity takes the intent off the queue, so the second peek below waits
        // for a new start.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file.getPath(), view.getData().getPath());

        // A fresh saved-timetables screen must list the downloaded entry.
        TimetablesActivity saved = Robolectric.buildActivity(TimetablesActivity.class).setup().get();
        assertEquals(List.of("Regionbuss linje 171"), names((ListView) saved.findViewById(android.R.id.list)));

        // A second download of the same timetable (its temp folder was removed after the first) works too.
        file.delete();
        // The file is deleted first, so a non-zero length below can only come from this second
        // download.
        list.performItemClick(null, 0, 0);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(file.length() > 0);
    }

    @Test
    public void deletingACheckedTimetableRemovesItAndItsFile() throws Exception {
        TimetableInfo keep = saved("Stadsbuss Malmö linje 2", "MA2", "ma-linje-2.txt");
        TimetableInfo gone = saved("Stadsbuss Malmö linje 5", "MA5", "ma-linje-5.txt");
        TimetablesActivity activity = Robolectric.buildActivity(TimetablesActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // The edit menu lets rows be checked; row 1 is the second saved entry.
        clickMenu(activity, R.id.menu_edit);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The fragment's actionMode field is read by reflection to reach the delete action.
        Field field = TimetablesFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.timetables_fragment));
        assertNotNull(mode);
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Idling the main looper runs the posted work, so the list and files are updated before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Stadsbuss Malmö linje 2"), names(list));
        assertFalse(new File(gone.getAbsoluteFile(activity)).exists());
        assertTrue(new File(keep.getAbsoluteFile(activity)).exists());
        // Comparing with List.of(keep) relies on TimetableInfo equality between the loaded entry
        // and the saved one.
        assertEquals(List.of(keep), TimetableFiles.loadTimetables(activity));
    }

    @Test
    public void updateCheckOffersOnlyTheTimetablesThatChanged() throws Exception {
        saved("Regionbuss linje 171", "RB171", "rb-171.txt");
        saved("Regionbuss linje 169", "RB169", "rb-169.txt");
        // Only opening the saved-timetables screen is needed; its update check then shows the
        // dialog.
        Robolectric.buildActivity(TimetablesActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is passed as the failure text: 169 must be offered and 171 must not, so only
        // the changed timetable is named.
        assertTrue(message, message.contains("Linje 169"));
        assertFalse(message, message.contains("171"));
    }
}
