package se.mitara.android.reseplaneraren.util;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * Tells the device's own position (a LOCATION point, such as "my position") from a stop, place or
 * address.
 */
public class PointUtils {
	public static boolean isLocation(Point point) {
		return point != null && Point.LOCATION.equalsIgnoreCase(point.type);
	}
}
