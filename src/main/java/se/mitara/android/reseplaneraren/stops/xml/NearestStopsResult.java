package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;

/**
 * The nearest-stops reply: the server's code and message, and the stops in the order given.
 */
public class NearestStopsResult {
	public String code;
	public String message;
	public ArrayList<NearestStopArea> stopAreas = new ArrayList<NearestStopArea>();

	public void addStop(NearestStopArea stop) {
		stopAreas.add(stop);
	}
}
