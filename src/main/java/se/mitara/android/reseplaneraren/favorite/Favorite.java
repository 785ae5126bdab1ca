package se.mitara.android.reseplaneraren.favorite;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A from/to pair of the older favorites store (FavoriteStore), which AwesomeFavoriteStore drains. Two
 * favorites are equal when both points are, so FavoriteStore.removeFavorite finds a freshly loaded
 * copy.
 */
@SuppressWarnings("serial")
public class Favorite implements Serializable {
    public Point fromPoint;
    public Point toPoint;

    public Favorite(Point from, Point to) {
        this.fromPoint = from;
        this.toPoint = to;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Favorite) {
            Favorite other = (Favorite) o;
            return fromPoint.equals(other.fromPoint) && toPoint.equals(other.toPoint);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (fromPoint.name + "|" + toPoint.name).hashCode();
    }
}
