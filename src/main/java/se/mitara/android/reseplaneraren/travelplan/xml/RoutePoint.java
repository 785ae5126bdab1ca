package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/** A point of a route link's path: RT90 x (north) and y (east), and its latitude and longitude. */
public class RoutePoint implements Serializable {
	public double x;
	public double y;
	public double lat;
	public double lon;

	/** A point without coordinates is not drawn. */
	public boolean isValid() {
		return x != 0 && y != 0;
	}
}
