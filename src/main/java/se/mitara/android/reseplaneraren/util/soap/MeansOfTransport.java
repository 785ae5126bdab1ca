/*
 * Holds one parsed transport-mode reply: the reply's code and message, filled in by
 * MeansOfTransportHandler, plus the entries added in document order.
 */
package se.mitara.android.reseplaneraren.util.soap;

import java.util.ArrayList;
import java.util.List;

public class MeansOfTransport {

    public String code = "";
    public String message = "";
    List<TrafficMeansEntry> transportModes = new ArrayList<TrafficMeansEntry>();

    public void addTransportMode(TrafficMeansEntry mode) {
        transportModes.add(mode);
    }

    public List<TrafficMeansEntry> getTransportModes() {
        // Returns the field's own list, so callers' changes affect this object.
        return transportModes;
    }

    @Override
    public String toString() {
        String res = "code:" + code + "\n Message:" + message + "\n";
        for (TrafficMeansEntry transportmode : transportModes) {
            res += transportmode.toString() + "\n";
        }
        return res;
    }

}
