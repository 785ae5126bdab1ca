package se.mitara.android.reseplaneraren.stops.xml;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A stop area with its distance from the asked position, in metres.
 */
public class NearestStopArea extends Point {
	public int distance;
}
