/*
 * Describes the line used on one leg: transport and line type names, line and train numbers,
 * realtime data, deviations, footnotes and the points along the route link. It formats these for
 * display. Several checks compare lineTypeName with string resources fetched through
 * ReseplanerarenApplication.getAppContext, so their results depend on the app's current language
 * and need that context to be available. getTimeDiffInMinutes combines journeyDateTime, the
 * realtime departure deviation and the current time from TravelUtils.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class Line implements Serializable, oak.Sectionable {
	public String transportModeName;
	public String operatorId;
	public String operatorName;
	public String lineTypeName;
	public String towards; // Where the journey goes towards
	public String no;
	public int lineTypeId;
	public String transportModeId;
	private String stopPoint;
	public String runNo;
	public RealTime realTime;
	public String name;
	/**
	 * The default "0" is read by getLineDescription as having no train number.
	 */
	public String trainNo = "0";
	public ArrayList<Deviation> deviations;
	public ArrayList<FootNote> footNotes;
	public String routeLinkKey;
	public String provider;
	public String isTimingPoint;
	public String journeyDateTime;
	public ArrayList<RouteLinkPoint> pointsOnRouteLink;
	/**
	 * hasDetails and Journey.getLineTypeDrawable compare lineTypeId against this value to detect
	 * walking legs.
	 */
	public static int LINETYPE_WALKING = 0;

	public String getLineDescription() {
		String returnValue;
		// A train number other than "0" takes precedence and is appended to lineTypeName.
		if (this.trainNo != null && !this.trainNo.equals("0")) {
			returnValue = this.lineTypeName + " " + this.trainNo;
		} else if (this.lineTypeName != null && !this.lineTypeName.equals("")) {
			// Containment is tested case-insensitively in both directions so a shared word is not
			// repeated: "Buss 5" with name "5" gives "Buss 5", lineTypeName "Express" with name
			// "Express 5" gives "Express 5", and otherwise both are joined with a space; name must
			// be non-null here.
			if (this.lineTypeName != null && this.lineTypeName.toLowerCase().contains(this.name.toLowerCase())) {
				returnValue = this.lineTypeName;
			} else if (this.lineTypeName != null && this.name.toLowerCase().contains(this.lineTypeName.toLowerCase())) {
				returnValue = this.name;
			} else {
				returnValue = this.lineTypeName + " " + this.name;
			}
		} else {
			returnValue = this.name;
		}
		return returnValue;
	}

	@Override
	public String getSection() {
		String returnValue;
		try {
			// The section key is the first ten characters of journeyDateTime; a shorter string is
			// logged and gives "", while a null one throws NullPointerException, which is not
			// caught.
			returnValue = this.journeyDateTime.substring(0, 10);
		} catch (StringIndexOutOfBoundsException e) {
			System.err.println("Ett felaktigt datum " + e.getMessage() + "Str\u00e4ngen "
					+ this.journeyDateTime);
			returnValue = "";
		}
		return returnValue;
	}

	public String getStopPoint() {
		String returnValue = this.stopPoint;
		Context ctxt = ReseplanerarenApplication.getAppContext();
		// The stop point is blanked when lineTypeName equals the farjeforbindelser resource
		// string; lineTypeName must be non-null.
		if (this.lineTypeName.equals(ctxt.getString(R.string.farjeforbindelser))) {
			returnValue = "";
		}
		return returnValue;
	}

	/**
	 * @param stopPoint the stopPoint to set
	 */
	public void setStopPoint(String stopPoint) {
		this.stopPoint = stopPoint;
	}

	public boolean hasDetails() {
		boolean returnValue = true;
		if (this.realTime != null) {
			for (RealTimeInfo info : this.realTime.realTimeInfoList) {
				// A cancelled entry whose arrival affect is critical turns details off, and the
				// loop stops at the first such entry.
				if (info.arrDeviationAffect == RealTimeInfo.CRITICAL_ID && info.canceled) {
					returnValue = false;
					break;
				}

			}
		}
		// The checks below can only set the result to false, so a cancellation found above still
		// wins.
		if (this.routeLinkKey == null) {
			returnValue = false;
		} else {
			if (this.lineTypeId == Line.LINETYPE_WALKING) {
				returnValue = false;
			} else {
				Context ctxt = ReseplanerarenApplication.getAppContext();
				// Legs whose lineTypeName equals the farjeforbindelser string or starts with the
				// nartrafik string also get no details.
				if (this.lineTypeName.equals(ctxt.getString(R.string.farjeforbindelser)) || this.lineTypeName.startsWith(ctxt.getString(R.string.nartrafik))) {
					returnValue = false;
				}

			}
		}
		return returnValue;
	}

	/**
	 * @return the footNotes
	 */
	public String getFootNotesString() {
		String returnValue = "";
		if (footNotes != null) {
			for (FootNote note : this.footNotes) {
				returnValue += note.index + " - " + note.text;
				// A newline separates notes but none follows the last, e.g. two notes give "1 -
				// a\n2 - b".
				if (footNotes.indexOf(note) != footNotes.size() - 1)
					returnValue += "\n";
			}
		}
		return returnValue;
	}

	public boolean hasFootNotes(){
		// getFootNotesString never returns null, so this is true exactly when at least one
		// footnote exists; the string is built twice.
		return (getFootNotesString() == null || getFootNotesString().isEmpty() == true)? false: true;
	}

	public int getTimeDiffInMinutes() {
		int depTimeDeviation = 0;
		if (this.realTime != null) {
			for (RealTimeInfo info : this.realTime.realTimeInfoList) {
				// The loop keeps the last entry's value, so only the final realtime entry counts,
				// and without realTime the deviation stays 0.
				depTimeDeviation = info.depTimeDeviation;
			}
		}
		Calendar departureCalendar;
		try {
			departureCalendar = TravelUtils.parseDateTime(this.journeyDateTime);
		} catch (ParseException e) {
			departureCalendar = null;
			e.printStackTrace();
		}

		// -1 is returned when journeyDateTime cannot be parsed.
		int timeDiffInMinutes = -1;
		if (departureCalendar != null) {
			// Example: departure 10:00, deviation 3 and now 09:50 give 780000 ms and so 13; the
			// long division truncates toward zero, so -90 seconds gives -1 and -30 seconds gives
			// 0.
			long diff = departureCalendar
					.getTimeInMillis()
					+ depTimeDeviation
					* 60000
					- TravelUtils.getSwedishCalendar()
							.getTimeInMillis();
			timeDiffInMinutes = (int) Math.floor(diff / 60000);
		}
		return timeDiffInMinutes;
	}

}
