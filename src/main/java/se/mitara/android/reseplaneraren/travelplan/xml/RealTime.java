package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;

/** The real-time entries of a route link or a stop. */
public class RealTime implements Serializable {
	public ArrayList<RealTimeInfo> realTimeInfoList = new ArrayList<RealTimeInfo>();
}
