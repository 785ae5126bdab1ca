package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/** The line colours of colors.asp. */
public class ColorsResult {
	public ArrayList<LineColor> lineColors = new ArrayList<LineColor>();
}
