/*
 * Serializable pair of from and to LegacyPoint values for a saved journey, with swap to reverse
 * its direction and equality by both endpoints.
 */
package se.mitara.android.reseplaneraren.favorite;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.travelplan.point.LegacyPoint;

@SuppressWarnings("serial")
public class FavoriteRoute implements Serializable {

	LegacyPoint from;
	LegacyPoint to;
    static final long serialVersionUID = 8887067754795354979L;

    public FavoriteRoute(LegacyPoint from, LegacyPoint to) {
		this.from = from;
		this.to = to;
	}
	public LegacyPoint getFromPoint() {
		return from;
	}
	public void setFromPoint(LegacyPoint from) {
		this.from = from;
	}
	public LegacyPoint getToPoint() {
		return to;
	}
	public void setToPoint(LegacyPoint to) {
		this.to = to;
	}
	/**
	 * Both endpoints must be non-null, since toString and equals dereference them directly.
	 */
	@Override
	public String toString() {
		return from.type + " - " + to.type;
	}
	public void swap() {
		LegacyPoint temp = from;
		from = to;
		to = temp;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof FavoriteRoute) {
			FavoriteRoute other = (FavoriteRoute) o;
			return from.equals(other.from) && to.equals(other.to);
		}
		// Any object that is not a FavoriteRoute falls to identity comparison and so is never
		// equal.
		return super.equals(o);
	}
}
