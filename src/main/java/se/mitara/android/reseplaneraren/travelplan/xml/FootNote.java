package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/** A numbered foot note of a line. */
public class FootNote implements Serializable {
	public String index;
	public String text;
}
