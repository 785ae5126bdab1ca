/*
 * One journey leg as TravelAlternativesHandler fills it from a RouteLink element, with the drawing
 * colors that setLineColor sets over the blue and white defaults. The query methods read the leg's
 * own flags or stops, or hand over to its Line.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

/** One leg of a journey: a ride on a line (or a walk) from one stop to another. */
public class RouteLink implements Serializable {
	public String depDateTime;
	public String arrDateTime;
	public RouteLinkPoint fromStop = new RouteLinkPoint();
	public RouteLinkPoint toStop = new RouteLinkPoint();
	public Line line = new Line();
	public RealTime realTime;
	public ArrayList<Deviation> deviations;
	public boolean callTrip;
	/**
	 * Both default to true, so a leg whose answer lacks DepIsTimingPoint or ArrIsTimingPoint
	 * counts as a timing point at both ends.
	 */
	public boolean depIsTimingPoint = true;
	public boolean arrIsTimingPoint = true;
	public ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
	public int color = Color.BLUE;
	public int secondColor = Color.WHITE;

	public void setLineColor(int color, int secondColor) {
		this.color = color;
		this.secondColor = secondColor;
	}

	public boolean hasTowards() {
		// A null and an empty towards text both count as none.
		return line.towards != null && line.towards.length() > 0;
	}

	public boolean isDepartureTimingPoint() {
		return depIsTimingPoint;
	}

	public boolean isArrivalTimingPoint() {
		return arrIsTimingPoint;
	}

	public boolean isWalking() {
		return line.lineTypeId == Line.LINETYPE_WALKING;
	}

	/** The car legs that the journey path's error reply stands for. */
	public boolean isDriving() {
		return "Bil".equals(line.lineTypeName);
	}

	public String getDepartureStopPointString() {
		// A missing stop point gives an empty string, so callers can print it without a null
		// check.
		return fromStop.stopPoint == null ? "" : fromStop.stopPoint;
	}

	public String getArrivalStopPointString() {
		return toStop.stopPoint == null ? "" : toStop.stopPoint;
	}

	public boolean hasFootNotes() {
		return line.hasFootNotes();
	}

	public String getFootNotesString() {
		return line.getFootNotesString();
	}

	public boolean hasDetails() {
		return line.hasDetails();
	}
}
