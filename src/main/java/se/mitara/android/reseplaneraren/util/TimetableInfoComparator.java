package se.mitara.android.reseplaneraren.util;

import java.util.Comparator;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

/**
 * Orders timetables by section, then by name, so each section's timetables stand together.
 */
public class TimetableInfoComparator implements Comparator<TimetableInfo> {

	@Override
	public int compare(TimetableInfo a, TimetableInfo b) {
		int bySection = a.getSection().compareTo(b.getSection());
		return bySection != 0 ? bySection : String.valueOf(a.getTimetableName()).compareTo(String.valueOf(b.getTimetableName()));
	}
}
