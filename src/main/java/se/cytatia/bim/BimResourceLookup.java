/*
 * Maps a numeric ticket type to the drawable shown for it.
 */
package se.cytatia.bim;

public class BimResourceLookup {
    
    /**
     * Returns the drawable resource id for the ID of a ticket type
     */
    public static int getResIdForTicketType(int type) {
        int typeRes;
        // Known types are 1 to 4; for example, 3 gives travel_type_duo_family. Any other value,
        // including 0 or a negative number, falls back to travel_type_default.
        switch(type) {
            case 1:
                typeRes = R.drawable.travel_type_adult;
                break;
            case 2:
                typeRes = R.drawable.travel_type_child;
                break;
            case 3:
                typeRes = R.drawable.travel_type_duo_family;
                break;
            case 4:
                typeRes = R.drawable.travel_type_senior_citizen;
                break;
            default:
                typeRes = R.drawable.travel_type_default;
        }
        return typeRes;
    }
}
