package se.mitara.android.reseplaneraren.stops.xml;

/**
 * The GetNearestStopAreaResult element of the nearest-stops reply.
 */
public class NearestStopAreaResult {
	public NearestStopsResult nearestStopAreas;
}
