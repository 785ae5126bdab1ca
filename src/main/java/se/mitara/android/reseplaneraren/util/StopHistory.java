/*
 * Each call reads the whole list from the file, changes it and writes it back. The public methods
 * are synchronized on the class so these read-and-write steps don't interleave. A missing or
 * unreadable file reads as an empty history.
 */
package se.mitara.android.reseplaneraren.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * The latest searched stops and places, newest first, kept in the app's file "stop_history".
 */
public class StopHistory {
	private static final String FILE = "stop_history";
	private static final int MAX_SIZE = 20;

	/** Puts the point first in the history; an equal older entry is dropped. */
	public static synchronized void add(Context context, Point point) {
		if (point == null) {
			return;
		}
		ArrayList<Point> history = read(context);
		// Removal goes by Point.equals, so an equal point moves to the front instead of being
		// listed twice.
		history.remove(point);
		history.add(0, point);
		// Keeps at most 20 entries: a full list plus the new point makes 21, and the oldest is
		// dropped.
		while (history.size() > MAX_SIZE) {
			history.remove(history.size() - 1);
		}
		write(context, history);
	}

	public static void save(Context context, Point point) {
		add(context, point);
	}

	/** The history; with onlyStops, its stops alone. */
	public static synchronized ArrayList<Point> loadHistory(Context context, boolean onlyStops) {
		ArrayList<Point> history = read(context);
		if (onlyStops) {
			ArrayList<Point> stops = new ArrayList<Point>();
			for (Point p : history) {
				// The type must equal STOP_AREA exactly, case included.
				if (Point.STOP_AREA.equals(p.type)) {
					stops.add(p);
				}
			}
			return stops;
		}
		return history;
	}

	public static synchronized void removeFromHistory(Context context, Point point) {
		ArrayList<Point> history = read(context);
		// The file is rewritten only when the point was in it.
		if (history.remove(point)) {
			write(context, history);
		}
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Point> read(Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE));
			try {
				return (ArrayList<Point>) in.readObject();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return new ArrayList<Point>();
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Point>();
		}
	}

	private static void write(Context context, ArrayList<Point> history) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE));
			try {
				out.writeObject(history);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
