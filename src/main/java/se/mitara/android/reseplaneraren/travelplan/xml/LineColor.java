package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/** The colours of the lines of some line types. */
public class LineColor {
	public ArrayList<String> lineTypes = new ArrayList<String>();
	public int color;
	public int secondColor;
}
