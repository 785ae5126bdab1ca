package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The stops, places and addresses that a name search found, in the server's order.
 */
public class LocationSearchResult {
	public String code = "";
	public String message = "";
	private final List<Point> points = new ArrayList<Point>();

	public void addPoint(Point point) {
		points.add(point);
	}

	public List<Point> getPoints() {
		return points;
	}
}
