/*
 * Exercises favorite routes through the activities that create, list and use them, and reads
 * stored state back through AwesomeFavoriteStore.loadFavorites. The first test fills
 * NewFavoriteActivity's two stop fields with Screens.pick and saves. It then picks the favorite in
 * FavoritesActivity and hands the result to TravelplanActivity, whose next intent must carry both
 * stop ids. The second test reorders with drop and deletes through the edit mode's row button and
 * its confirm dialog. The third writes a serialized FavoriteRoute list and a short-key JSON
 * string, and checks that both are read as current favorites.
 */
package se.mitara.android.reseplaneraren.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.Screens.pick;
import static se.mitara.android.reseplaneraren.Screens.stop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.mitara.android.reseplaneraren.travelplan.point.LegacyPoint;

/** Favorites: created on the planner form, picked from the planner, reordered, deleted, and the older stores. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the store afresh on each call and maps every favorite to its toString, which the
     * assertions expect in the form "from - to".
     */
    static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (AwesomeFavorite f : AwesomeFavoriteStore.loadFavorites()) {
            titles.add(f.toString());
        }
        return titles;
    }

    @Test
    public void aCreatedFavoriteIsListedAndPickingItSearchesWithItsPoints() {
        NewFavoriteActivity form = Robolectric.buildActivity(NewFavoriteActivity.class).setup().get();
        // A save before both stops are chosen only shows an alert with the choose-to-and-from
        // message.
        shadowOf(form).clickMenuItem(R.id.menu_search);
        assertEquals(form.getString(R.string.choose_to_and_from_to_add_favorite),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
        pick(form, R.id.travelplan_stopfieldto, stop("80140", "Malmö Hyllie"));
        shadowOf(form).clickMenuItem(R.id.menu_search);
        // A finishing form after the second save shows that both stops were accepted. The favorite
        // is then checked through the planner, not through the form.
        assertTrue(form.isFinishing());

        TravelplanActivity planner = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        planner.findViewById(R.id.favorites_button).performClick();
        // The favorites list is started for a result, so its choice is handed back by passing the
        // list's result intent to receiveResult, as the platform would when the list finishes.
        IntentForResult opened = shadowOf(planner).getNextStartedActivityForResult();
        assertEquals(FavoritesActivity.class.getName(), opened.intent.getComponent().getClassName());
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, opened.intent).setup().get();
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(planner).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(favorites).getResultIntent());

        Intent results = shadowOf(planner).getNextStartedActivity();
        assertEquals(TravelAlternatives.class.getName(), results.getComponent().getClassName());
        // Points are sent as pipe-separated strings: id 80000 becomes |80000|0, with an empty
        // leading field, the id, and a trailing 0.
        assertEquals("|80000|0", results.getStringExtra("selpointfr"));
        assertEquals("|80140|0", results.getStringExtra("selpointto"));
    }

    @Test
    public void reorderingAndDeletingPersist() {
        // Three favorites with distinct names give the titles A - B, C - D and E - F in the order
        // they were added.
        AwesomeFavoriteStore.addFavorite(app, new AwesomeFavorite(stop("80000", "A"), stop("80140", "B"), -1, 0, 0, ""));
        AwesomeFavoriteStore.addFavorite(app, new AwesomeFavorite(stop("80000", "C"), stop("80140", "D"), -1, 0, 0, ""));
        AwesomeFavoriteStore.addFavorite(app, new AwesomeFavorite(stop("80000", "E"), stop("80140", "F"), -1, 0, 0, ""));
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // A drag that ends: the list's drop listener.
        favorites.drop(0, 2);
        // drop(0, 2) moves the first item to the last place and shifts the others up, so A - B, C
        // - D, E - F becomes C - D, E - F, A - B. titles reads this from the store, which shows
        // the new order was saved.
        assertEquals(List.of("C - D", "E - F", "A - B"), titles());

        shadowOf(favorites).clickMenuItem(R.id.menu_edit);
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        // The idle lets the list lay out its rows after switching to edit mode, so getChildAt(0)
        // is the first visible row.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(0).findViewById(R.id.refresh).performClick());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog deletes the first row, C - D. Both the store and the adapter count
        // then drop to two.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("E - F", "A - B"), titles());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void olderStoresAreTakenOverOnce() throws Exception {
        LegacyPoint from = new LegacyPoint();
        from.type = "80000";
        from.xCoordinate = "Malmö C";
        from.yCoordinate = "STOP_AREA";
        LegacyPoint to = new LegacyPoint();
        to.type = "80140";
        to.xCoordinate = "Malmö Hyllie";
        to.yCoordinate = "STOP_AREA";
        ArrayList<FavoriteRoute> routes = new ArrayList<FavoriteRoute>();
        routes.add(new FavoriteRoute(from, to));
        // Writes a serialized ArrayList of FavoriteRoute to the private file "favorites". In
        // LegacyPoint the id sits in type and the name in xCoordinate, as the expected title below
        // shows.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("favorites", 0))) {
            out.writeObject(routes);
        }
        assertEquals(List.of("Malmö C - Malmö Hyllie"), titles());
        // Both reads give one favorite, so taking over the file adds it to the current store once
        // and does not append it again on the next load.
        assertEquals(List.of("Malmö C - Malmö Hyllie"), titles());

        // The older JSON layout with single-letter keys.
        app.getSharedPreferences("favorites", 0).edit().putString("favorites",
                "[{\"a\":{\"g\":\"80000\",\"h\":\"Malmö C\",\"i\":\"STOP_AREA\"},"
                        + "\"b\":{\"g\":\"80120\",\"h\":\"Malmö Triangeln\",\"i\":\"STOP_AREA\"},\"c\":5,\"d\":2,\"e\":6}]").commit();
        // In the single-letter JSON, a holds the from point and b the to point, each with id g,
        // name h and type i. The loaded traffic sum, 5, comes from c.
        List<AwesomeFavorite> loaded = AwesomeFavoriteStore.loadFavorites();
        assertEquals("Malmö C - Malmö Triangeln", loaded.get(0).toString());
        assertEquals(5, loaded.get(0).getTrafficSum());
    }
}
