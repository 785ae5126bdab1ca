/*
 * Persists the favorites list as one JSON string under the key favorites in the private favorites
 * SharedPreferences. Every public method starts with loadFavorites, changes the returned list and
 * writes the whole list back through saveFavorites, so indexes and equality refer to the list as
 * last saved. loadFavorites also drains the older FavoriteStore, appending its entries and saving.
 * It reads a prior JSON layout when Gson's parse does not fit.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class AwesomeFavoriteStore {
    public static void addFavorite(Context context, AwesomeFavorite fav) {
        ArrayList<AwesomeFavorite> favorites = loadFavorites();

        // A favorite equal to a saved one is skipped, leaving the store unchanged.
        if (!isFavorite(context, fav)) {
            favorites.add(fav);
            saveFavorites(favorites);
        }
    }

    public static boolean isFavorite(Context context, AwesomeFavorite fav) {
        ArrayList<AwesomeFavorite> favorites = loadFavorites();
        // contains uses AwesomeFavorite.equals, so favorites that differ only in checked, total,
        // subtitle or settings count as the same.
        return favorites.contains(fav);
    }

    public static boolean removeFavorite(Context context, AwesomeFavorite fav) {
        ArrayList<AwesomeFavorite> favorites = loadFavorites();
        // Removes the first equal entry only. The list is saved even when nothing matched, and the
        // returned flag tells the caller which case happened.
        boolean ok = favorites.remove(fav);
        saveFavorites(favorites);

        return ok;
    }

    public static ArrayList<AwesomeFavorite> loadFavorites() {
        // Entries found in the old store are removed from it while they are converted, so each one
        // is migrated once.
        ArrayList<Favorite> favorites = FavoriteStore.loadFavorites(ReseplanerarenApplication.getAppContext());

        ArrayList<AwesomeFavorite> newFavorites = new ArrayList<AwesomeFavorite>();

        // move favorites from the old store over to this one
        if (!favorites.isEmpty()) {
            for (Favorite f : favorites) {
                FavoriteStore.removeFavorite(ReseplanerarenApplication.getAppContext(), f);
                // Migrated favorites keep only their points. Their counts are 0 and their subtitle
                // is empty, so getSubtitle shows the default.
                newFavorites.add(new AwesomeFavorite(f.fromPoint, f.toPoint, 0, 0, 0, ""));
            }
        }

        Gson gson = new Gson();

        SharedPreferences prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
        // Empty when nothing has been saved yet. Gson parses an empty string to null, which leaves
        // storedFavorites as an empty list.
        String json = prefs.getString("favorites", "");

        Log.d("json", json);

        ArrayList<AwesomeFavorite> storedFavorites = new ArrayList<AwesomeFavorite>();

        try {
            ArrayList<AwesomeFavorite> parsedFavorites = gson.fromJson(json, new TypeToken<ArrayList<AwesomeFavorite>>() {}.getType());
            // Gson skips the older layout's single-letter keys instead of throwing, which leaves the
            // points null; that layout is read by the fallback below.
            if (parsedFavorites != null && !parsedFavorites.isEmpty() && parsedFavorites.get(0).fromPoint == null) {
                throw new JsonParseException("older layout");
            }
            if (parsedFavorites != null) {
                storedFavorites = parsedFavorites;
            }
            Log.d("json", "json: " +parsedFavorites);

        } catch (Exception e) {
            e.printStackTrace();
            // fall back to the older JSON layout with single-letter keys
            try {
                JSONArray array = new JSONArray(json);
                Log.d("json", "array: " + array);

                ArrayList<AwesomeFavorite> parsed = new ArrayList<AwesomeFavorite>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    Log.d("json", "object "+ i + ": " + obj);

                    // In the older layout, a and b hold the from and to points, whose g, h and i
                    // give id, name and type, with optional j and k for x and y.
                    JSONObject from = obj.getJSONObject("a");
                    Log.d("json", "from: " +from);
                    JSONObject to = obj.getJSONObject("b");
                    Log.d("json", "to: " +to);

                    Point fromPoint = new Point();
                    fromPoint.id = from.getString("g");
                    fromPoint.name = from.getString("h");
                    fromPoint.type = from.getString("i");

                    if (from.has("j"))
                        fromPoint.x = from.getString("j");
                    if (from.has("k"))
                        fromPoint.y = from.getString("k");

                    Log.d("json", "from id: " + fromPoint.id);

                    Point toPoint = new Point();
                    toPoint.id = to.getString("g");
                    toPoint.name = to.getString("h");
                    toPoint.type = to.getString("i");

                    if (to.has("j"))
                        toPoint.x = to.getString("j");
                    if (to.has("k"))
                        toPoint.y = to.getString("k");


                    Log.d("json", "to id: " + toPoint.id);

                    // c, d and e fill trafficSum, checked and total. The subtitle is null, so
                    // getSubtitle supplies the default, and the settings stay 0.
                    AwesomeFavorite f = new AwesomeFavorite(fromPoint, toPoint, obj.getInt("c"), obj.getInt("d"), obj.getInt("e"), null);
                    parsed.add(f);
                }

                storedFavorites = parsed;
                Log.d("json", "favorites: " +storedFavorites);

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Migrated entries go after the stored ones, and the merged list is saved so the next load
        // finds them in the JSON.
        if (!newFavorites.isEmpty()) {
            storedFavorites.addAll(newFavorites);
            saveFavorites(storedFavorites);
        }

        return storedFavorites;
    }

    private static void saveFavorites(ArrayList<AwesomeFavorite> favorites) {
        Gson gson = new Gson();

        SharedPreferences prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("favorites", gson.toJson(favorites));
        // commit writes synchronously, so a load right after a save sees the new list.
        edit.commit();
    }

    public static void moveFavorite(int fromIndex, int toIndex) {
        ArrayList<AwesomeFavorite> favorites = loadFavorites();

        // toIndex counts positions after the removal: moving 0 to 2 in [A, B, C] gives [B, C] and
        // then [B, C, A]. Out-of-range indexes throw from ArrayList.
        AwesomeFavorite fav = favorites.get(fromIndex);
        favorites.remove(fromIndex);
        favorites.add(toIndex, fav);

        saveFavorites(favorites);
    }
}
