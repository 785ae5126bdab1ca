/*
 * Holds the same serializable place record as LegacyPoint, with name, id, type string, text
 * coordinates and two spare fields, under a different serialVersionUID. getStringRepresentation
 * and restoreFromString convert it to and from a pipe-separated string, and type tests lower-case
 * both sides against the static type strings. setPointType folds "PointOfInterest" and "Address"
 * into the POI and ADDRESS constants, and labels and the display name are resolved through a
 * Context passed in.
 */
package se.mitara.android.reseplaneraren.travelplan.point;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ogt.R;

public class LegacyPointAlt implements Serializable{
	/**
	 * The explicit version id lets previously serialized instances be read again while the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = -7137368794180833075L;
	/**
	 * The static type strings are not final, so reassigning one changes every comparison in this
	 * class.
	 */
	public static String poiType = "POI";
    /**
     * No method here compares against pointOfInterestType, so a type stored as "PointOfInterest"
     * falls into the stop area and stops cases.
     */
    public static String pointOfInterestType = "PointOfInterest";
    public static String addressType = "ADDRESS";
    public static String stopAreaType = "STOP_AREA";
    public static String locationType = "LOCATION";
    public String name;
    public String id;
    public String type;
    public String xCoordinate;
    public String yCoordinate;
    /**
     * spareOne and spareTwo are used by no method here and only travel with serialization.
     */
    public String spareOne;
    public String spareTwo;

    /**
     * Constructor for LegacyPointAlt, does nothing
     */
    public LegacyPointAlt(){}

    public String getType(){
        return this.type;
    }

    public String getName(Context context){
    	String userDefinedCoordinateText = "user defined coordinate:";
    	// Any name containing the marker text is shown as the localized my_position string; name
    	// must be non-null.
    	if(this.name.contains(userDefinedCoordinateText))
    	{
    		return context.getString(R.string.my_position);
    	}
    	else
    	{
    		return this.name;
    	}
    }
    
    public String toString(){
        return this.name;
    }

    /**
     * Produces "name|id|type", plus "|x|y" when xCoordinate is non-empty. xCoordinate must be
     * non-null.
     */
    public String getStringRepresentation(){
        String stringRepresentation = this.name +"|"+ this.id +"|"+this.type;
        // xCoordinate must be non-null; when it is empty only three fields are written, and
        // restoreFromString then keeps the old coordinates.
        if(this.xCoordinate.length() >0){
        	stringRepresentation += "|"+ this.xCoordinate +"|"+ this.yCoordinate;
        }
        return stringRepresentation;
    }

    public String getTypeLabel(Context context){
        // Comparison ignores case; POI maps to places, ADDRESS to addresses, and LOCATION or any
        // other type to stops.
        return poiType.toLowerCase().equals(this.type.toLowerCase())
                ? context.getString(R.string.places)
                : addressType.toLowerCase().equals(this.type.toLowerCase())
                ? context.getString(R.string.addresses)
                : context.getString(R.string.stops);
    }

    public String getTypeDescriptionLabel(Context context){
        // Singular counterpart of getTypeLabel; types other than POI and ADDRESS get
        // travel_alternatives_from_name.
        return poiType.toLowerCase().equals(this.type.toLowerCase())
                ? context.getString(R.string.place)
                : addressType.toLowerCase().equals(this.type.toLowerCase())
                ? context.getString(R.string.address)
                : context.getString(R.string.travel_alternatives_from_name);
    }

    public void restoreFromString(String stringRepresentation){
        // The pipe is escaped because split takes a regex; input with fewer than three fields
        // throws ArrayIndexOutOfBoundsException at temp[2].
        String[] temp = stringRepresentation.split("\\|");
        this.name = temp[0];
        this.id = temp[1];
        this.type = temp[2];
        // Coordinates are replaced only when at least five fields exist; with three or four they
        // keep their earlier values.
        if(temp.length >= 5){
            this.xCoordinate = temp[3];
            this.yCoordinate = temp[4];
        }

    }

    @Override
    public boolean equals(Object o){
        boolean returnValue;
        if(this != o){
            if(o instanceof LegacyPointAlt){
            	LegacyPointAlt test = (LegacyPointAlt) o;
                // Name and type are compared case-sensitively while id and coordinates are
                // ignored, so "POI" and "poi" make two points unequal here even though
                // getPointType treats them alike.
                returnValue = (test.name.equals(this.name) && test.type.equals(this.type)) ;
            }
            else{
                returnValue = false;
            }

        }
        else
            returnValue = true;
        return returnValue;
    }

    // 0 = stop area (and unknown types), 1 = address, 2 = point of interest, 3 = location
    public int getPointType(){
        int point_type;
        // Both sides are lower-cased, so "stop_area" and "STOP_AREA" both give 0, and any
        // unmatched type also gives 0.
        if(stopAreaType.toLowerCase().equals(this.type.toLowerCase())){
            point_type = 0;
        }
        else if(addressType.toLowerCase().equals(this.type.toLowerCase())){
            point_type = 1;
        }
        else if(poiType.toLowerCase().equals(this.type.toLowerCase())){
            point_type = 2;
        }
        else if(locationType.toLowerCase().equals(this.type.toLowerCase())){
            point_type = 3;
        }
        else{
            point_type = 0;
        }
        return point_type;
    }
    public void setPointType(String pointType)
    {
        // Only the exact spellings "PointOfInterest" and "Address" map to the constants; other
        // input, e.g. "address", is stored as given.
        if(pointType.equals("PointOfInterest")){
            this.type = poiType;
        }
        else if(pointType.equals("Address")){
            this.type = addressType;
        }
        else{
            this.type = pointType;
        }
    }

}
