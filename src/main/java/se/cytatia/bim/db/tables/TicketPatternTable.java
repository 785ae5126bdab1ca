/*
 * Stores ticket color patterns, each with one or two colors, a start and end time and an animation
 * direction saved as an enum ordinal. addPattern inserts one pattern through ContentValues, and
 * addPatterns binds many rows through a single InsertHelper. getPatterns reads rows back oldest
 * first and rebuilds the color list and ValidTime. The insert and read code share one rule: list
 * index i maps to the column "color" + (i + 1).
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Class to create the table which will hold the ticket patterns
 */

public class TicketPatternTable extends Table
{

	/**
	 * Debug
	 */
	private static final String TAG = TicketPatternTable.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Table name
	 */
	private static final String sTableName = "template_table";

	/**
	 * Table columns
	 */
	private static final String PATTERN_ROW_ID = "_id";
	private static final String COLOR1 = "color1";
	private static final String COLOR2 = "color2";
	private static final String START_TIME = "start_time";
	private static final String END_TIME = "end_time";
	private static final String ANIMATION_DIRECTION = "animation_direction";

	/**
	 * Statement used creating the pattern table
	 */
	private static final String DATABASE_CREATE_TEMPLATE_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " (" + PATTERN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLOR1 + " INTEGER," + COLOR2 + " INTEGER, " + START_TIME + " INTEGER, " + END_TIME + " INTEGER," + ANIMATION_DIRECTION + " INTEGER);";

	@Override
	protected String getTableName()
	{
		return sTableName;
	}

	@Override
	public String getCreationStatement()
	{
		return DATABASE_CREATE_TEMPLATE_TABLE;
	}

	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db)
	{
	}

	/**
	 * Add single pattern object to the table
	 * 
	 * @param pattern
	 * @param db
	 */
	public long addPattern(TicketPattern pattern, SQLiteDatabase db)
	{
		long rowId = 0;

		if (pattern != null)
		{
			ArrayList<Integer> colorArray = pattern.getColorList();
			ContentValues values = new ContentValues();
			for (int i = 0; i < colorArray.size(); i++)
			{
				// Index 0 goes to color1 and index 1 to color2. The schema has only these two
				// color columns, so the color list is expected to hold one or two entries.
				values.put("color" + (i + 1), colorArray.get(i));
			}
			// Only the ordinal is stored, so reordering the direction enum changes how existing
			// rows read back through setAnimationDirection(int).
			values.put(ANIMATION_DIRECTION, pattern.getAnimationDirection().ordinal());

			ValidTime validTime = pattern.getValidTime();
			values.put(START_TIME, validTime.getStart());
			values.put(END_TIME, validTime.getEnd());
			rowId = db.insert(sTableName, null, values);
		}
		// Returns 0 for a null pattern, or the row id from insert.
		return rowId;
	}

	public void addPatterns(List<TicketPattern> patterns, SQLiteDatabase db)
	{
		// A null or empty list returns before an InsertHelper is created.
		if (patterns == null || patterns.size() == 0)
		{
			return;
		}

		DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, sTableName);
		try
		{
			for (TicketPattern pattern : patterns)
			{
				// Bindings are cleared for each row, so a one-color pattern leaves color2 NULL
				// instead of keeping the previous row's value.
				inserter.prepareForInsert();
				ArrayList<Integer> colorArray = pattern.getColorList();
				for (int i = 0; i < colorArray.size(); i++)
				{
					inserter.bind(inserter.getColumnIndex("color" + (i + 1)), colorArray.get(i).intValue());
				}
				inserter.bind(inserter.getColumnIndex(ANIMATION_DIRECTION), pattern.getAnimationDirection().ordinal());

				ValidTime validTime = pattern.getValidTime();
				inserter.bind(inserter.getColumnIndex(START_TIME), validTime.getStart());
				inserter.bind(inserter.getColumnIndex(END_TIME), validTime.getEnd());

				inserter.execute();
			}
		}
		catch (Exception ex)
		{
			AnalyticsTracker.getInstance().reportException(ex);
		}
		finally
		{
			if (inserter != null)
			{
				inserter.close();
			}
		}
	}

	/**
	 * Removes one pattern by its row id
	 * 
	 * @param patternId
	 * @param db
	 */
	public void removePattern(long patternId, SQLiteDatabase db)
	{
		// Deletes by the AUTOINCREMENT _id, which getPatterns copies into each pattern with
		// set_Id.
		db.delete(sTableName, PATTERN_ROW_ID + "=?", new String[] { String.valueOf(patternId) });
	}

	/**
	 * Removes all the patterns
	 * 
	 * @param db
	 */
	public void removeAllPatterns(SQLiteDatabase db)
	{
		db.delete(sTableName, "1", null);
	}

	/**
	 * Gets all the Pattern which are stored on Database
	 * 
	 * @param db
	 * @return a list of Pattern
	 */
	public List<TicketPattern> getPatterns(SQLiteDatabase db)
	{
		// Unlike the other tables here, patterns come back in insertion order, oldest first.
		String query = "SELECT * FROM " + sTableName + " ORDER BY " + PATTERN_ROW_ID + " ASC";
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<TicketPattern> patterns = new ArrayList<TicketPattern>();

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					TicketPattern pattern = new TicketPattern();
					ArrayList<Integer> colors = new ArrayList<Integer>();
					// A one-color pattern leaves color2 NULL and reads back with one color.
					colors.add(cursor.getInt(cursor.getColumnIndex(COLOR1)));
					if (!cursor.isNull(cursor.getColumnIndex(COLOR2)))
					{
						colors.add(cursor.getInt(cursor.getColumnIndex(COLOR2)));
					}
					// The row id is read as an int, although removePattern takes a long.
					pattern.set_Id(cursor.getInt(cursor.getColumnIndex(PATTERN_ROW_ID)));
					pattern.setColorList(colors);
					pattern.setAnimationDirection(cursor.getInt(cursor.getColumnIndex(ANIMATION_DIRECTION)));

					long start = cursor.getLong(cursor.getColumnIndex(START_TIME));
					long end = cursor.getLong(cursor.getColumnIndex(END_TIME));
					pattern.setValidTime(new ValidTime(start, end));

					patterns.add(pattern);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return patterns;
	}
}
