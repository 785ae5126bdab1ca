package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/** The path of a journey: one route link per part, with its stops and path points. */
public class JourneyResult {
	public String resultCode = "0";
	public String message;
	public ArrayList<RouteLink> links = new ArrayList<RouteLink>();
}
