/*
 * Reads and rewrites the serialized favorites list kept in the private file "favorites".
 * loadFavorites accepts two stored forms. One is a list of FavoriteRoute, whose LegacyPoint fields
 * are copied into new Point pairs wrapped as Favorite; the other is a list that already holds
 * Favorite objects. removeFavorite loads the whole list, removes one entry and writes the whole
 * list back, so each removal costs a full read and a full write.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import debug.log.AppLog;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class FavoriteStore {

    /**
     * Returns whether an equal entry was present; the file is rewritten even when nothing was
     * removed.
     */
    public static boolean removeFavorite(final Context context, final Favorite favorite) {
        ArrayList<Favorite> favorites = loadFavorites(context);
        boolean result = favorites.remove(favorite);
        saveFavorites(context, favorites);

        return result;
    }

    public static ArrayList<Favorite> loadFavorites(final Context context) {
        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        Object ob = null;

        FileInputStream fileIn;
        try {
            fileIn = context.openFileInput("favorites");
            ObjectInputStream inStream = new ObjectInputStream(fileIn);
            ob = inStream.readObject();
            // A stored object that is not an ArrayList leaves the result empty.
            if(ob instanceof ArrayList) {
            	// Convert stored routes into favorites
            	ArrayList<FavoriteRoute> favoriteRoutes = (ArrayList<FavoriteRoute>) ob;
            	// The loop casts each element to FavoriteRoute. If the list holds Favorite objects
            	// instead, that cast throws ClassCastException, and the catch below takes the
            	// stored list as it is.
            	for (FavoriteRoute route : favoriteRoutes) {
            		Point from = new Point();
            		// Fields are mapped by position: type becomes id, xCoordinate becomes name,
            		// yCoordinate becomes type, spareOne becomes x and spareTwo becomes y. The
            		// destination point below gets the same mapping.
            		from.id = route.from.type;

                    AppLog.debug("id: " + route.from.type);

            		from.name = route.from.xCoordinate;

                    AppLog.debug("name: " + route.from.xCoordinate);


                    from.type = route.from.yCoordinate;

                    AppLog.debug("type: " + route.from.yCoordinate);


                    from.x = route.from.spareOne;

                    AppLog.debug("x: " + route.from.spareOne);

                    from.y = route.from.spareTwo;

                    AppLog.debug("y: " + route.from.spareTwo);


            		Point to = new Point();
            		to.id = route.to.type;

                    AppLog.debug("id: " + route.to.type);

            		to.name = route.to.xCoordinate;

                    AppLog.debug("name: " + route.to.xCoordinate);

            		to.type = route.to.yCoordinate;

                    AppLog.debug("type: " + route.to.yCoordinate);

            		to.x = route.to.spareOne;

                    AppLog.debug("x: " + route.to.spareOne);

            		to.y = route.to.spareTwo;


                    AppLog.debug("y: " + route.to.spareTwo);


                    Favorite favorite = new Favorite(from, to);
            		favorites.add(favorite);
            	}
            }
        }
        catch (FileNotFoundException e) {
            // A missing file, a read failure or an unknown class all yield an empty list, since
            // nothing is added until readObject has returned.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            // The stored list already holds Favorite objects
            try {
                // The list read from the file replaces any favorites that were converted before
                // the cast failed.
                favorites = (ArrayList<Favorite>) ob;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                favorites = new ArrayList<Favorite>();
            }
        }

        return favorites;
    }

    /**
     * Overwrites the file with the full list. Failures are only printed and are not reported to
     * the caller.
     */
    private static void saveFavorites(final Context context, final ArrayList<Favorite> favorites) {
        FileOutputStream fileOut;
        try {
            fileOut = context.openFileOutput("favorites", Context.MODE_PRIVATE);
            ObjectOutputStream outStream = new ObjectOutputStream(fileOut);
            outStream.writeObject(favorites);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
