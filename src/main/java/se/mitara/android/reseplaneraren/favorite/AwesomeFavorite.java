/*
 * Holds one saved trip: a from point, a to point, transport-mode counts and a subtitle, plus
 * optional search settings (priority, change time, change stop, walking speed).
 * NewFavoriteFragment builds one, AwesomeFavoriteStore persists the list and matches entries
 * through equals, and FavoritesActivity hands a chosen one back as a result, sometimes after swap.
 * getTitle and getSubtitle read localized text through ReseplanerarenApplication's context, so the
 * application must be running when they are called.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A saved from/to pair with search options. It is Serializable so it can travel as an Intent
 * extra. AwesomeFavoriteStore also stores it as Gson JSON, so renaming fields changes the stored format.
 */
public class AwesomeFavorite implements Serializable {
    Point fromPoint;
    Point toPoint;

    /**
     * Set from the planner's traffic means mask, checked count and transport mode count; favorites
     * moved over from the old FavoriteStore start with all three at 0.
     */
    int trafficSum = 0;
    int checked = 0;
    int total = 0;

    String subtitle = "";

    // extended properties
    int priority = 0;
    /**
     * Left at 0 by the six-argument constructor, which the store uses for migrated and
     * older-layout favorites.
     */
    int changeTime = 0;
    int changeStop = 0;
    int walkingSpeed = 0;

    public AwesomeFavorite(Point from, Point to, int trafficSum, int checked, int total, String subtitle) {
        this.fromPoint = from;
        this.toPoint = to;

        this.trafficSum = trafficSum;
        this.checked = checked;
        this.total = total;

        this.subtitle = subtitle;
    }

    public AwesomeFavorite(Point from, Point to, int trafficSum, int checked, int total, String subtitle, int priority, int changeTime, int changeStop, int walkingSpeed) {
        this(from, to, trafficSum, checked, total, subtitle);
        this.priority = priority;
        this.changeTime = changeTime;
        this.changeStop = changeStop;
        this.walkingSpeed = walkingSpeed;
    }


    public Point getFromPoint() {
        return fromPoint;
    }

    public void setFromPoint(Point fromPoint) {
        this.fromPoint = fromPoint;
    }

    public Point getToPoint() {
        return toPoint;
    }

    public void setToPoint(Point toPoint) {
        this.toPoint = toPoint;
    }

    @Override
    public String toString() {
        // Appears in the store's debug logs of loaded lists; both points must be non-null.
        return fromPoint.name + " - " + toPoint.name;
    }

    public String getTitle() {
        Context context = ReseplanerarenApplication.getAppContext();
        // Builds two lines: the localized from label and the from name, a newline, then the to
        // label and the to name.
        return context.getString(R.string.from) + ": " + fromPoint.name + "\n" + context.getString(R.string.to) + ": " + toPoint.name;
    }

    /**
     * Exchanges the points in place; the traffic sum and settings stay, so equals afterwards needs
     * the reversed pair.
     */
    public void swap() {
        Point tmp = fromPoint;
        fromPoint = toPoint;
        toPoint = tmp;
    }

    /**
     * A match needs an equal effective traffic sum and equal from and to points. AwesomeFavoriteStore
     * relies on this for contains and remove.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AwesomeFavorite) {
            AwesomeFavorite fav = (AwesomeFavorite) o;
            if (getTrafficSum() == fav.getTrafficSum() &&
                    fromPoint.equals(fav.fromPoint) &&
                    toPoint.equals(fav.toPoint))
                return true;
        }

        // Anything that fails the test above falls back to Object identity, so a favorite is still
        // equal to itself.
        return super.equals(o);
    }

    public int getTrafficSum() {
        // A stored sum equal to AppConfig.getVersion() reads as 0, so in equals such a favorite
        // matches one saved with a sum of 0.
        return trafficSum == AppConfig.getVersion() ? 0 : trafficSum;
    }

    public void setTrafficSum(int trafficSum) {
        this.trafficSum = trafficSum;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getSubtitle() {
        // Null, which the older-layout parser stores, and the empty string both fall back to the
        // favorite_default_subtitle string.
        if (subtitle != null && subtitle.length() != 0) {
            return subtitle;
        }

        Context context = ReseplanerarenApplication.getAppContext();
        return context.getString(R.string.favorite_default_subtitle);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(int changeTime) {
        this.changeTime = changeTime;
    }

    public int getChangeStop() {
        return changeStop;
    }

    public void setChangeStop(int changeStop) {
        this.changeStop = changeStop;
    }

    public int getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(int walkingSpeed) {
        this.walkingSpeed = walkingSpeed;
    }
}
