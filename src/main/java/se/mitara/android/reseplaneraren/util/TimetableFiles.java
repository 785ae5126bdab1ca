package se.mitara.android.reseplaneraren.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

/**
 * The saved timetables: their list is kept as JSON in the SharedPreferences file "timetables",
 * their files in external storage (see TimetableInfo).
 */
public class TimetableFiles {

	private static final String KEY = "timetables";

	public static ArrayList<TimetableInfo> loadTimetables(Context context) {
		String json = prefs(context).getString(KEY, null);
		ArrayList<TimetableInfo> timetables = json == null ? null
				: new Gson().<ArrayList<TimetableInfo>>fromJson(json, new TypeToken<ArrayList<TimetableInfo>>() {}.getType());
		return timetables != null ? timetables : new ArrayList<TimetableInfo>();
	}

	/**
	 * A timetable already saved (same name and reference) is replaced by the new one.
	 */
	public static void addTimetable(Context context, TimetableInfo timetable) {
		ArrayList<TimetableInfo> timetables = loadTimetables(context);
		int i = timetables.indexOf(timetable);
		if (i >= 0) {
			timetables.set(i, timetable);
		} else {
			timetables.add(timetable);
		}
		save(context, timetables);
	}

	/**
	 * Removes the timetables from the list and deletes their files.
	 */
	public static void deleteTimetables(Context context, ArrayList<TimetableInfo> toDelete) {
		ArrayList<TimetableInfo> timetables = loadTimetables(context);
		for (TimetableInfo timetable : toDelete) {
			new File(timetable.getAbsoluteFile(context)).delete();
			timetables.remove(timetable);
		}
		save(context, timetables);
	}

	/**
	 * Opens the timetable's file with the viewer that the platform has for its type.
	 */
	public static void openTimetable(Context context, TimetableInfo timetable) {
		String name = timetable.getFilename();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(timetable.getAbsoluteFile(context))), type != null ? type : "*/*");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_timetable_viewer, Toast.LENGTH_LONG).show();
		}
	}

	private static void save(Context context, ArrayList<TimetableInfo> timetables) {
		prefs(context).edit().putString(KEY, new Gson().toJson(timetables)).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
