/*
 * Represents one travel alternative: departure and arrival date-time strings, prices, change count
 * and the ordered route links, and derives display values from them. Date and time pieces come
 * from TravelUtils helpers applied to depDateTime and arrDateTime. getInfoAffect,
 * getDepTimeDeviation and getArrTimeDeviation read the RealTimeInfo entries held in each link's
 * realTime object. getLineTypeDrawable picks one line-type icon, or a phone or multi drawable from
 * the application context. The link-based methods iterate routeLinks directly, so that list must
 * be set before they are called.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class Journey implements Serializable,oak.Sectionable {
    /**
     * A value of 0, together with no call-trip link, is what lets getLineTypeDrawable show a
     * single line-type icon.
     */
    public int noOfChanges;
    public String noOfZones;
    public String sequenceNo;
    public String cO2value;
    public String cO2factor;
    public String distance;
    public String fareType;
    public String priceZoneList;
    public String depWalkDist;
    public String arrWalkDist;
    public String journeyKey;
    public String journeyResultKey;
    public String depDateTime;
    public String arrDateTime;
    public String originalTime;
    public String salesRestriction;
    public ArrayList<PriceInfo> prices;
    public ArrayList<RouteLink> routeLinks;
    public boolean recalculated = false;
    public boolean isOriginJourney;
    public Journey originJourney;
    public boolean guaranteed;
    
    /**
     * Determines if a journey has deviations
     * @return true if journey has deviations false if not
     */
    public boolean hasDeviations() {
        boolean returnValue=false;
        // The loop stops at the first link whose deviations list is non-null and non-empty; an
        // empty routeLinks gives false.
        for (RouteLink link : this.routeLinks) {
            if (link.deviations!=null && !link.deviations.isEmpty()) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    public String getSection() {
        return TravelUtils.getDatePart(this.depDateTime);
    }

    public String getDepartureDateString(){
        // Returns the text before the first "T"; a string without "T" comes back whole.
        return this.depDateTime.split("T")[0];
    }

    public Calendar getDepartureCalendar() throws ParseException{
        return TravelUtils.parseDateTime(this.depDateTime);
    }

    public Calendar getArrivalCalendar() throws ParseException{
        return TravelUtils.parseDateTime(this.arrDateTime);
    }
    
    public String getDepartureTime(){
        return TravelUtils.getTimePart(this.depDateTime);
    }

    public String getArrivalTime(){
        return TravelUtils.getTimePart(this.arrDateTime);
    }
    public String getOriginalDepartureTime(){
        String result;
        SimpleDateFormat inpFmt = TravelUtils.createDateFormat("mmss");
        SimpleDateFormat outFmt = TravelUtils.createDateFormat("mm:ss");
        Date date;
        try {
            // Only the part of originalTime before "/" is used; hyphens are removed, the rest is
            // parsed with pattern "mmss" and printed as "mm:ss", e.g. "12-34/56-07" gives "12:34".
            // Only ParseException is caught, so originalTime must be non-null.
            date = inpFmt.parse(this.originalTime.split("/")[0].replace("-",""));
            result = outFmt.format(date);
        } catch (ParseException e) {
            result = "";
            e.printStackTrace();
        }
        return result;
    }
    public String getOriginalArrivalTime(){
        String result;
        SimpleDateFormat inpFmt = TravelUtils.createDateFormat("mmss");
        SimpleDateFormat outFmt = TravelUtils.createDateFormat("mm:ss");
        Date date;
        try {
            // Uses the part after "/", e.g. "12-34/56-07" gives "56:07"; without a "/" the index 1
            // throws ArrayIndexOutOfBoundsException, which is not caught here.
            date = inpFmt.parse(this.originalTime.split("/")[1].replace("-",""));
            result = outFmt.format(date);
        } catch (ParseException e) {
            result = "";
            e.printStackTrace();
        }
        return result;
    }

    public boolean isTicketAvailable(){
        // A ticket counts as available only when salesRestriction is exactly the empty string;
        // null or any restriction text gives false.
        return this.salesRestriction!=null && this.salesRestriction.equals("");
    }

    public boolean hasOriginJourney(){
        return this.originJourney != null;
    }

    public int getInfoAffect(){
        // The flags collect over every realtime entry of every link, and links without realTime
        // data are skipped.
        boolean critical = false, nonCritical = false, passed = false, onTime = false;
        for(RouteLink link : this.routeLinks){
            if(link.realTime == null){
                continue;
            }
            for(RealTimeInfo info : link.realTime.realTimeInfoList){
                if(RealTimeInfo.PASSED_ID == info.depDeviationAffect){
                    passed = true;
                }
                if(RealTimeInfo.PASSED_ID == info.arrDeviationAffect){
                    passed = true;
                }
                // && binds tighter than ||, so an entry counts as on time when either its
                // departure or its arrival side has affect NONE together with a deviation of 0.
                if(RealTimeInfo.NONE_ID == info.depDeviationAffect && info.depTimeDeviation == 0 || RealTimeInfo.NONE_ID == info.arrDeviationAffect && info.arrTimeDeviation == 0){
                    onTime = true;
                }
                if(RealTimeInfo.NON_CRITICAL_ID == info.depDeviationAffect){
                    nonCritical = true;
                }
                if(RealTimeInfo.NON_CRITICAL_ID == info.arrDeviationAffect){
                    nonCritical = true;
                }
                if(info.depDeviationAffect == RealTimeInfo.CRITICAL_ID || info.arrDeviationAffect == RealTimeInfo.CRITICAL_ID){
                    critical = true;
                }
            }
        }

        int returnValue;
        // Priority runs critical, non-critical, on time, passed, none, which is not the numeric
        // order of the ids; e.g. one passed entry plus one on-time entry gives ON_TIME_ID, and no
        // realtime data at all gives NONE_ID.
        if(critical){
            returnValue =  RealTimeInfo.CRITICAL_ID;
        }
        else {
            if(nonCritical){
                returnValue =  RealTimeInfo.NON_CRITICAL_ID;
            }
            else if(onTime){
                returnValue =  RealTimeInfo.ON_TIME_ID;
            }
            else if(passed){
                returnValue =  RealTimeInfo.PASSED_ID;
            }
            else {
                returnValue =  RealTimeInfo.NONE_ID;
            }
        }
        return returnValue;

    }

    public int getDepTimeDeviation() {
        int depTimeDeviation;
        // Uses the first info of the first link. RealTimeInfo.NOT_SET means no data.
        // routeLinks must not be empty, or get(0) throws.
        if (this.routeLinks.get(0).realTime == null
                || this.routeLinks.get(0).realTime.realTimeInfoList.isEmpty())
            depTimeDeviation = RealTimeInfo.NOT_SET;
        else
            depTimeDeviation = this.routeLinks.get(0).realTime.realTimeInfoList
                    .get(0).depTimeDeviation;
        return depTimeDeviation;
    }

    public int getArrTimeDeviation() {
        int arrTimeDeviation;
        // Uses the first info of the last link. Empty routeLinks also gives RealTimeInfo.NOT_SET.
        if (this.routeLinks.isEmpty()
                || this.routeLinks.get(routeLinks.size() - 1).realTime == null
                || this.routeLinks.get(routeLinks.size() - 1).realTime.realTimeInfoList
                .isEmpty())
            arrTimeDeviation = RealTimeInfo.NOT_SET;
        else
            arrTimeDeviation = this.routeLinks.get(routeLinks.size() - 1).realTime.realTimeInfoList
                    .get(0).arrTimeDeviation;
        return arrTimeDeviation;
    }

    public Drawable getLineTypeDrawable(){
        boolean hasCallTrip = false;
        Drawable returnValue = null;
        for(RouteLink link: this.routeLinks){
            // Once any link is a call trip the flag stays true for the rest of the loop.
            hasCallTrip = link.callTrip ? true : hasCallTrip;
        }
        // No changes and no call trip gives a line-type icon; otherwise a call trip gives the
        // phone drawable even when there are changes, and only changes without a call trip give
        // the multi drawable.
        if(this.noOfChanges == 0 && !hasCallTrip){
            try{

                for(RouteLink link :routeLinks){
                    String iconName =link.line.lineTypeName;
                    // Walking links are skipped unless the journey has exactly one link, so the
                    // icon comes from the first non-walking link's lineTypeName.
                    if(link.line.lineTypeId == Line.LINETYPE_WALKING && routeLinks.size() != 1){
                        continue;
                    }
                    return TravelUtils.getIcon(iconName);
                }
            }
            catch(Exception e){
                // A failure while looking up the icon is printed and the method falls through to
                // return null, as it also does when every link is skipped.
                e.printStackTrace();
            }
        }
        else if(hasCallTrip)
            returnValue = ReseplanerarenApplication.getAppContext().getResources().getDrawable(R.drawable.phone);
        else
            returnValue = ReseplanerarenApplication.getAppContext().getResources().getDrawable(R.drawable.multi);

        return returnValue;
    }
    
}
