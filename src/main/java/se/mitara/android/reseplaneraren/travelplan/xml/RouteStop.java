package se.mitara.android.reseplaneraren.travelplan.xml;

/** A stop that a route link passes: name, time ("yyyy-MM-ddTHH:mm:ss") and real-time data. */
public class RouteStop {
	public String name;
	public String time;
	public boolean plain;
	public RealTime realTime;

	public boolean hasRealTimeInfo() {
		return realTime != null && !realTime.realTimeInfoList.isEmpty();
	}
}
