/*
 * One transport mode from the reply: its id, its name and whether it starts checked, set directly
 * by MeansOfTransportHandler; MeansOfTransport.toString uses its toString.
 */
package se.mitara.android.reseplaneraren.util.soap;

@SuppressWarnings("UnusedDeclaration")
public class TrafficMeansEntry {

    public String id;
    public String name;
    public boolean defaultChecked;

    public TrafficMeansEntry() {
    }

    @Override
    public String toString() {
        return "transportmode id:" + id + " name:" + name + " defaultChecked:" + defaultChecked;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultChecked() {
        return defaultChecked;
    }

}
