/*
 * Holds one line type from a line-types reply: a key, a display name that also serves as the
 * toString text, and the municipalities added to it one by one.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;

public class LineType implements Serializable {

	private ArrayList<Municipality> municipalities;
	private String name;
	private String lineTypeKey;

	/**
	 * Starts as the catch-all entry with key "-1" and the all_linetypes string; a parsed line type
	 * that lacks LineTypeKey or Name elements keeps these defaults.
	 */
	public LineType(Context context) {
		this.lineTypeKey = "-1";
		this.name = context.getString(R.string.all_linetypes);
		this.municipalities = new ArrayList<Municipality>();
	}

	public ArrayList<Municipality> getMunicipalities() {
		return municipalities;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLineTypeKey() {
		return lineTypeKey;
	}

	public void setLineTypeKey(String lineTypeKey) {
		this.lineTypeKey = lineTypeKey;
	}

	public void addMunicipality(Municipality municipality) {
		this.municipalities.add(municipality);
	}

	@Override
	public String toString() {
		return getName();
	}

}
