/*
 * Describes one downloadable timetable: line type, names, validity dates in yyyy-MM-dd form, a
 * reference and a download URL. The URL's last segment becomes a filename, which is joined to a
 * directory under external storage to locate the local or temporary copy. Paths are cached in
 * fields on first use. Equality and hashing use only timetableName and timetableRef.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.cytatia.bim.R;

public class TimetableInfo implements Serializable, oak.Sectionable {

	private String LineTypeKey;
	private String name;
	private String header;
	private Calendar validFromDate;
	private Calendar validToDate;
	private String timetableRef;
	private String timetableName;
	private String url;
	private String storageDir;
	private String dir;
	private String filename;
	private String tempStorageDir;
	private String tempDir;

	{
		// The setters change these calendars in place rather than replacing them.
		validFromDate = TravelUtils.getSwedishCalendar();
		validToDate = TravelUtils.getSwedishCalendar();
	}

	/* Setters and Getters */

	public String getLineTypeKey() {
		return LineTypeKey;
	}

	public void setLineTypeKey(String lineTypeKey) {
		LineTypeKey = lineTypeKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Calendar getValidFromDate() {
		return validFromDate;
	}

	public String getValidFromDateString() {
		return getDateFormater().format(validFromDate.getTime());
	}

	public void setValidFromDate(String validFromDate) {
		try {
			// On a string that doesn't match yyyy-MM-dd, the exception is printed and the calendar
			// keeps its previous value.
			this.validFromDate.setTime(getDateFormater().parse(validFromDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public Calendar getValidToDate() {
		return validToDate;
	}

	public String getValidToDateString() {
		return getDateFormater().format(validToDate.getTime());
	}

	public void setValidToDate(String validToDate) {
		try {
			this.validToDate.setTime(getDateFormater().parse(validToDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public SimpleDateFormat getDateFormater() {
		// Creates a new formatter on each call, so no SimpleDateFormat instance is shared.
		return TravelUtils.createDateFormat("yyyy-MM-dd");
	}

	public String getTimetableRef() {
		return timetableRef;
	}

	public void setTimetableRef(String timetableRef) {
		this.timetableRef = timetableRef;
	}

	public String getTimetableName() {
		return timetableName;
	}

	public void setTimetableName(String timetableName) {
		this.timetableName = timetableName;
	}

	public String getUrl() {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/* End setters and getters */

	@Override
	public String toString() {
		return getTimetableName();
	}

	public String getSubtitle() {
		return getValidFromDateString() + " tom. " + getValidToDateString();
	}

	public String getFilename() {
		if (filename == null) {
			String[] urls = getUrl().split("/");
			filename = urls[urls.length - 1];
		}
		return filename;
	}

	public boolean isDownloaded(Context c) {
		// Resolving the path goes through getStorageDir, which may create the directory.
		File file = new File(getAbsoluteFile(c));
		return file.exists();
	}

	public String getAbsoluteFile(Context c) {
		return getStorageDir(c) + getFilename();
	}
	
	public String getAbsoluteTempFile(Context c) {
		return getTempStorageDir(c) + getFilename();
	}
	
	public String getStorageDir(Context c) {
		if (storageDir == null) {
			// Only the first call reads the Context; the path is cached per instance, and the
			// directory is created if it is missing.
			dir = "/" + c.getString(R.string.app_name) + "/timetables/";
			storageDir = Environment.getExternalStorageDirectory() + dir;
			File f = new File(storageDir);
			if (!f.exists())
				f.mkdirs();
		}
		return storageDir;
	}
	
	public String getTempStorageDir(Context c) {
		if (tempStorageDir == null) {
			tempDir = "/" + c.getString(R.string.app_name) + "/timetables/temp/";
			tempStorageDir = Environment.getExternalStorageDirectory() + tempDir;
			File f = new File(tempStorageDir);
			if (!f.exists())
				f.mkdirs();
		}
		return tempStorageDir;
	}
	
	public static String staticGetTempStorageDir(Context c) {
		// Builds the same path as getTempStorageDir without an instance, and neither caches it nor
		// creates the directory.
		return Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.app_name) + "/timetables/temp/";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof TimetableInfo) {
			TimetableInfo info = (TimetableInfo) o;
			// The other object's name and ref must be non-null or this throws
			// NullPointerException; nulls on this side just compare unequal.
			if (info.timetableName.equals(this.timetableName) && info.timetableRef.equals(this.timetableRef)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * From the same two fields as equals, so equal entries hash alike.
	 */
	@Override
	public int hashCode() {
		return 31 * (timetableName == null ? 0 : timetableName.hashCode()) + (timetableRef == null ? 0 : timetableRef.hashCode());
	}

	@Override
	public String getSection() {
		return getSubtitle();
	}
	
}
