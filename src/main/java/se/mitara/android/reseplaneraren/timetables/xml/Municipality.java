package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ogt.R;

/**
 * A municipality of the timetable search. A fresh instance means "all municipalities": id -1 and
 * the all_municipalities string, until the setters replace them. Equal ids are equal.
 */
public class Municipality implements Serializable {

	private int id;
	private String name;

	public Municipality(Context context) {
		this.id = -1;
		this.name = context.getString(R.string.all_municipalities);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Municipality && ((Municipality) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return getName();
	}
}
