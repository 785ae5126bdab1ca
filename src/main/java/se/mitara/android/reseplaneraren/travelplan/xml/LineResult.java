package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/** The stops of one route link: result code ("0" = OK), message and stops in order. */
public class LineResult {
	public String resultCode = "0";
	public String message;
	public ArrayList<RouteStop> stops = new ArrayList<RouteStop>();
}
