/*
 * Holds the zone names of each ticket as one row per zone, linked to the ticket by its _id from
 * TicketTable. Zones are written with setZonesForTicket, read back in insertion order by
 * getZonesForTicket and removed with deleteZonesForTicket.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ZoneTable extends Table {
    private static final boolean DEBUG = false;
    private static final String TAG = ZoneTable.class.getSimpleName();

    private static final String sTableName = "ticket_zon_table";

    /**
     * Despite the name, this column holds the owning ticket's _id from TicketTable, not an id for
     * a zone.
     */
    private static final String TICKET_ROW_ID = "ticket_zone_id";
    private static final String ZONE_ROW_ID = "_id";
    private static final String TICKET_ZONE_NAME = "ticket_zone";

    private static final String DATABASE_CREATE_TICKET_ZONE_TABLE =
            "CREATE TABLE " + sTableName + " (" +
                    ZONE_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TICKET_ROW_ID + " INTEGER, " +
                    TICKET_ZONE_NAME + " TEXT);";

    @Override
    public void create(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_TICKET_ZONE_TABLE);
    }

    @Override
    protected String getTableName() {
        return sTableName;
    }

    /**
     * The schema has not changed across versions, so there is nothing to migrate.
     */
    @Override
    public void upgrade(int oldVersion, SQLiteDatabase db) {
    }

    public List<String> getZonesForTicket(int dbTicketId, SQLiteDatabase db) {
        List<String> zones = new ArrayList<>();

        // Ordering by _id ascending returns the zones in the order they were inserted; an unknown
        // id gives an empty list.
        Cursor c = db.rawQuery("SELECT * FROM " + sTableName + " WHERE " + TICKET_ROW_ID + "=" + dbTicketId + " ORDER BY " + ZONE_ROW_ID + " ASC", null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String readZone = c.getString(c.getColumnIndex(TICKET_ZONE_NAME));
                    zones.add(readZone);
                } while (c.moveToNext());
            }

            c.close();
        }

        return zones;
    }


    @Override
    public String getCreationStatement() {
        return DATABASE_CREATE_TICKET_ZONE_TABLE;
    }

    /**
     * One ContentValues is reused, and each put overwrites the previous pair before its insert.
     * Existing rows are kept, so calling this twice for a ticket stores its zones twice; an empty
     * list inserts nothing.
     */
    public void setZonesForTicket(long ticketDbId, ArrayList<String> zones, SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        for (String zoneName : zones) {
            values.put(TICKET_ROW_ID, ticketDbId);
            values.put(TICKET_ZONE_NAME, zoneName);

            db.insert(sTableName, null, values);
        }
    }

    /**
     * Removes every zone row of the ticket, leaving the ticket row itself in place.
     */
    public void deleteZonesForTicket(long ticketDbId, SQLiteDatabase db) {
        String where = TICKET_ROW_ID + "=?";
        db.delete(sTableName, where, new String[]{String.valueOf(ticketDbId)});
    }
}
