package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.ArrayList;

/**
 * The timetable query or updates reply. silent is set by the update loader, not by the server.
 */
public class TimetableQueryResult {
	public String code;
	public String message;
	public ArrayList<TimetableInfo> timetables = new ArrayList<TimetableInfo>();
	public boolean silent;
}
