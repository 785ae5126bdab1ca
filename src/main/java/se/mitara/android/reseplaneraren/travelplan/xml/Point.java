/*
 * Holds a serializable search point with name, id, type string and x/y text coordinates, and
 * converts it to and from a pipe-separated string. New points count as stop areas. Type tests
 * lower-case both sides against the static constants, and setPointType folds the spellings
 * "PointOfInterest" and "Address" into POI and ADDRESS. getIconResource chooses a drawable from
 * the number getPointType returns, and names and labels are resolved through a Context passed in.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ogt.R;

public class Point implements Serializable {
	static final long serialVersionUID = -2459605796154671066L;
	public static String POI = "POI";
    /**
     * POI2 is used by no method here, so a type stored as "PointOfInterest" is treated as a stop
     * area.
     */
    public static String POI2 = "PointOfInterest";
	public static String ADDRESS = "ADDRESS";
	public static String STOP_AREA = "STOP_AREA";

	public static String LOCATION = "LOCATION";

	public String name;
	public String id;
	/**
	 * Until type is set, getPointType returns 0 and the labels are those for stops.
	 */
	public String type = STOP_AREA;
	public String x;
	public String y;

	/**
	 * Constructor for Point, does nothing
	 */
	public Point() {
	}

	public String getType() {
		return this.type;
	}

	public String getName(Context context) {
		String userDefinedCoordinateText = "user defined coordinate:";
		// Any name containing the marker text is shown as the localized my_position string; name
		// must be non-null.
		if (this.name.contains(userDefinedCoordinateText)) {
			return context.getString(R.string.my_position);
		} else {
			return this.name;
		}
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Produces "name|id|type", plus "|x|y" when x is non-empty. x must be non-null.
	 */
	public String getStringRepresentation() {
		String stringRepresentation = this.name + "|" + this.id + "|" + this.type;
		// When x is empty only three fields are written, so restoreFromString on the result keeps
		// the earlier x and y.
		if (this.x.length() > 0) {
			stringRepresentation += "|" + this.x + "|" + this.y;
		}
		return stringRepresentation;
	}

	public String getTypeLabel(Context context) {
		// Comparison ignores case; POI gives places, ADDRESS gives addresses, and LOCATION or any
		// other type gives stops.
		return POI.toLowerCase().equals(this.type.toLowerCase()) ? context
				.getString(R.string.places) : ADDRESS.toLowerCase().equals(
				this.type.toLowerCase()) ? context
				.getString(R.string.addresses) : context
				.getString(R.string.stops);
	}

	public String getTypeDescriptionLabel(Context context) {
		return POI.toLowerCase().equals(this.type.toLowerCase()) ? context
				.getString(R.string.place) : ADDRESS.toLowerCase().equals(
				this.type.toLowerCase()) ? context
				.getString(R.string.address) : context
				.getString(R.string.travel_alternatives_from_name);
	}

	public void restoreFromString(String stringRepresentation) {
		// The pipe is escaped because split takes a regex; fewer than three fields make temp[2]
		// throw ArrayIndexOutOfBoundsException, and a name containing "|" shifts the later fields.
		String[] temp = stringRepresentation.split("\\|");
		this.name = temp[0];
		this.id = temp[1];
		this.type = temp[2];
		if (temp.length >= 5) {
			this.x = temp[3];
			this.y = temp[4];
		}

	}

	@Override
	public boolean equals(Object o) {
		boolean returnValue;
		if (this != o) {
			if (o instanceof Point) {
				Point test = (Point) o;
				// Name and type are compared case-sensitively, and id and coordinates are ignored.
				returnValue = (test.name.equals(this.name) && test.type
						.equals(this.type));
			} else {
				returnValue = false;
			}

		} else
			returnValue = true;
		return returnValue;
	}

	// 0 = stop area (and unknown types), 1 = address, 2 = point of interest, 3 = location
	public int getPointType() {
		// Each test is case-insensitive; "PointOfInterest" matches no constant and gives 0.
		return STOP_AREA.toLowerCase().equals(this.type.toLowerCase()) ? 0
				: ADDRESS.toLowerCase().equals(this.type.toLowerCase()) ? 1
						: POI.toLowerCase().equals(this.type.toLowerCase()) ? 2
								: LOCATION.toLowerCase().equals(
										this.type.toLowerCase()) ? 3
										: 0;
	}

	public void setPointType(String pointType) {
		// Only these exact spellings are rewritten; other input such as "address" is stored as
		// given.
		if (pointType.equals("PointOfInterest")) {
			this.type = POI;
		} else if (pointType.equals("Address")) {
			this.type = ADDRESS;
		} else {
			this.type = pointType;
		}
	}

	public int getIconResource()
    {
    	int iconResource = R.drawable.ic_point_stop_area;
    	
    	// LOCATION (3) has no case, so it keeps the stop-area icon set before the switch.
    	switch(this.getPointType())
    	{
	    	case 0:
	    		iconResource = R.drawable.ic_point_stop_area;
	    		break;
    			
	    	case 2:
	    		iconResource = R.drawable.ic_point_poi;
	    		break;
	    		
	    	case 1:
	    		iconResource = R.drawable.ic_point_adress;
	    		break;
    	}

    	return iconResource;
    }
	
}
