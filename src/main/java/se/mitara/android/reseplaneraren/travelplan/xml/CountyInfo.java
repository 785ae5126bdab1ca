package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/** A county that a price covers. */
public class CountyInfo implements Serializable {
	public String name;
}
