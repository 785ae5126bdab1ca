package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.ArrayList;

/**
 * The line types reply: each line type with its municipalities, and all municipalities.
 */
public class LineTypesResponse {
	public String code;
	public String message;
	public ArrayList<LineType> lineTypes = new ArrayList<LineType>();
	public ArrayList<Municipality> allMunicipalities = new ArrayList<Municipality>();
}
