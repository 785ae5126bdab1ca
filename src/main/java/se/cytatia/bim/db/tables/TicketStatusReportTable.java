/*
 * Stores ticket status reports in one table: ticket id, ticket GUID, an integer status type and a
 * server-local time. addReport inserts one report, and getReports rebuilds every stored report
 * newest first. removeReports deletes given reports by GUID, type and time, and removeAllReports
 * empties the table.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.StatusReportType;

public class TicketStatusReportTable extends Table
{

	/**
	 * Debug
	 */
	private static final String TAG = TicketStatusReportTable.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Table name
	 */
	private static final String sTableName = "status_repport_table";

	/**
	 * Table columns
	 */
	private static final String ROW_ID = "_id";
	private static final String TICKET_ID = "ticket_id";
	private static final String TICKET_GUID_ID = "ticket_guid_id";
	private static final String STATUS_REPORT_TYPE = "status_repport_type";
	private static final String STATUS_REPORT_TIME = "status_repport_time";

	private static final String DATABASE_CREATE_STATUS_REPPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TICKET_ID + " TEXT," + TICKET_GUID_ID + " TEXT," + STATUS_REPORT_TYPE + " INTEGER,"
			+ STATUS_REPORT_TIME + " INTEGER" + ");";

	@Override
	protected String getTableName()
	{
		return sTableName;
	}

	@Override
	public String getCreationStatement()
	{
		return DATABASE_CREATE_STATUS_REPPORT_TABLE;
	}

	public long addReport(StatusReportType statusReport, SQLiteDatabase db)
	{
		// Returns 0 when statusReport is null and nothing is inserted; otherwise it returns
		// insert's row id.
		long rowId = 0;

		if (statusReport != null)
		{
			ContentValues values = new ContentValues();
			values.put(TICKET_ID, statusReport.getTicketId());
			values.put(TICKET_GUID_ID, statusReport.getTicketUuid());
			values.put(STATUS_REPORT_TYPE, statusReport.getStatusType());
			values.put(STATUS_REPORT_TIME, statusReport.getServerLocalTime());

			rowId = db.insert(sTableName, null, values);
		}

		return rowId;
	}
	
	public void removeAllReports(SQLiteDatabase db)
	{
		db.delete(sTableName, "1", null);
	}

	/**
	 * Removes the rows that hold these reports, matched by ticket GUID, type and time.
	 */
	public void removeReports(List<StatusReportType> reports, SQLiteDatabase db)
	{
		// The list must not be null. There is one delete per report, and matching uses the GUID
		// rather than TICKET_ID, so every row that shares all three values is removed, duplicates
		// included.
		for (StatusReportType report : reports)
		{
			db.delete(sTableName, TICKET_GUID_ID + "=? AND " + STATUS_REPORT_TYPE + "=? AND " + STATUS_REPORT_TIME + "=?",
					new String[] { report.getTicketUuid(), String.valueOf(report.getStatusType()), String.valueOf(report.getServerLocalTime()) });
		}
	}

	public ArrayList<StatusReportType> getReports(SQLiteDatabase db)
	{
		// Descending row id returns the newest report first.
		String query = "SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC";
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<StatusReportType> reportList = new ArrayList<StatusReportType>();

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					StatusReportType report = new StatusReportType();
					report.setTicketId(cursor.getString(cursor.getColumnIndex(TICKET_ID)));
					report.setTicketUuid(cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID)));
					report.setStatusType(cursor.getInt(cursor.getColumnIndex(STATUS_REPORT_TYPE)));
					// The time column is INTEGER and is read back as a long, which lets
					// removeReports compare it as text again.
					report.setServerLocalTime(cursor.getLong(cursor.getColumnIndex(STATUS_REPORT_TIME)));
					
					reportList.add(report);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return reportList;
	}


	/**
	 * No schema change is applied for any oldVersion.
	 */
	@Override
	public void upgrade(int oldVersion, SQLiteDatabase db)
	{

	}

}
