package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ogt.R;

/** A stop of a route link, with its RT90 position (x north, y east). */
public class RouteLinkPoint implements Serializable {
	public String id;
	public String type;
	public String name;
	public String stopPoint;
	public double rt90X;
	public double rt90Y;

	/** A user-defined coordinate is shown as the my_position text. */
	public String getDisplayName() {
		if (name != null && name.contains("user defined coordinate:")) {
			return ReseplanerarenApplication.getAppContext().getString(R.string.my_position);
		}
		return name;
	}
}
