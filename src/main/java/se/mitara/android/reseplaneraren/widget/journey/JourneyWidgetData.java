package se.mitara.android.reseplaneraren.widget.journey;

import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

/**
 * Parsed widget response. realTimeInfo and deviation stay null unless the response contained
 * DepRealTime or DepDeviations.
 */
public class JourneyWidgetData {
    public int code;
    public String message;
    public String serverDateTime;
    public String previousDepDateTime;
    public String depDateTime;
    public String nextDepDateTime;
    public RealTimeInfo realTimeInfo;
    public Deviation deviation;

    public boolean hasDeviation() {
        return deviation != null;
    }

    public boolean hasRealTimeInfo() {
        return realTimeInfo != null;
    }

    /**
     * Requires hasRealTimeInfo() to be true, otherwise this throws NullPointerException. Returns
     * the drawable of the departure's deviation mark, or -1 when there is none.
     */
    public int getDepDeviationIcon() {
        return TravelUtils.getTransportIcon(realTimeInfo.depDeviationAffect, realTimeInfo.depTimeDeviation);
    }
}
