package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/** A traffic deviation: a header and its text, short and in full. */
public class Deviation implements Serializable {
	public String header;
	public String shortText;
	public String details;

	/** The full text when there is one, else the short text. */
	public String getDescriptionText() {
		return details != null && details.length() > 0 ? details : shortText;
	}
}
