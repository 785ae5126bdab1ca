/*
 * Keeps a list of transaction id strings in a one-column table. addReport stores an id, getReports
 * returns all stored ids newest first, and the two remove methods delete one id or every row.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class TicketFetchReportTable extends Table
{

	/**
	 * Debug
	 */
	private static final String TAG = TicketFetchReportTable.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Table name
	 */
	private static final String sTableName = "fetched_tickets_repport_table";

	/**
	 * Table columns
	 */
	private static final String ROW_ID = "_id";
	private static final String TRANSACTION_ID = "TRANSACTION_ID";

	private static final String DATABASE_CREATE_FETCHED_TICKETS_REPPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

	TRANSACTION_ID + " TEXT" + ");";

	@Override
	protected String getTableName()
	{
		return sTableName;
	}

	@Override
	public String getCreationStatement()
	{
		return DATABASE_CREATE_FETCHED_TICKETS_REPPORT_TABLE;
	}

	public long addReport(String transactionId, SQLiteDatabase db)
	{
		// Returns 0 when transactionId is null and nothing is inserted; otherwise it returns the
		// result of insert, which is -1 if the insert fails.
		long rowId = 0;

		if (transactionId != null)
		{
			ContentValues values = new ContentValues();
			values.put(TRANSACTION_ID, transactionId);

			rowId = db.insert(sTableName, null, values);
		}

		return rowId;
	}

	public void removeReport(String transactionId, SQLiteDatabase db)
	{
		// String.valueOf turns a null id into the text "null", so a null argument deletes only
		// rows that hold that literal text. Every row with a matching id is removed.
		db.delete(sTableName, TRANSACTION_ID + "=?", new String[] { String.valueOf(transactionId) });
	}
	
	public void removeAllReports(SQLiteDatabase db)
	{
		db.delete(sTableName, "1", null);
	}

	public ArrayList<String> getReports(SQLiteDatabase db)
	{
		// Descending row id puts the most recently added id first.
		String query = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<String> reportList = new ArrayList<String>();

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					reportList.add(cursor.getString(cursor.getColumnIndex(TRANSACTION_ID)));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return reportList;
	}


	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db)
	{

	}

}
