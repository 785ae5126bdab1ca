/*
 * Stores tickets in an SQLCipher table and maps them to and from Ticket objects; the zone names of
 * a ticket live in ZoneTable, keyed by this table's _id. addTicket writes one row and returns its
 * _id, which is the key for the status updates, the deletes by row id and ZoneTable's zone rows.
 * Each read runs a query, turns every row into a Ticket through getTicketFromCursor, and that
 * method queries ZoneTable once per row to add the zones. upgrade adds the columns that older
 * schema versions lack, so new and upgraded databases end up with the same set of columns.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.domain.model.Ticket;

public class TicketTable extends Table {
    private static final boolean DEBUG = false;
    private static final String TAG = TicketTable.class.getSimpleName();

    /**
     * Minimum validity is kept in minutes on Ticket but stored in milliseconds, so 30 minutes is
     * written as 1,800,000 and divided back to 30 on read.
     */
    private static final long MINUTES_TO_MILLIS_FACTOR = 60 * 1000;

    private static final String sTableName = "ticket_table";

    private static final String FROM_NAME = "from_name";
    private static final String TO_NAME = "to_name";
    private static final String TICKET_ID = "ticket_id";
    private static final String TICKET_GUID_ID = "ticket_guid_id";
    private static final String CREATION_TIME_STAMP = "creation_time_stamp";
    private static final String ACTIVATION_TIME_STAMP = "activation_time_stamp";
    private static final String ACTIVATION_END_TIME_STAMP = "activation_end_time_stamp";
    private static final String ACTIVATION_MIN_VALID_TIME = "activation_valid_time_stamp";
    private static final String EXPLICIT_VALID_TIME_END = "explicit_valid_time_end";
    private static final String TICKET_PRICE = "ticket_price";
    private static final String TICKET_TYPE = "ticket_type";
    private static final String TICKET_TYPE_ICON_ID = "ticket_type_icon_id";
    private static final String TICKET_STATUS = "ticket_status";
    private static final String AZTEC_IMAGE = "aztec_image";
    private static final String AZTEC_VALIDITY_END_TIME = "aztec_validity_end_time";
    private static final String TICKET_IS_GIFT = "ticket_is_gift";
    private static final String TICKET_FROM_BIG_ZONE = "ticket_from_big_zone";
    private static final String TICKET_TO_BIG_ZONE = "ticket_to_big_zone";
    private static final String TICKET_IS_FERRY = "ticket_is_ferry";

    // Db ordering
    private static final String TICKET_ROW_ID = "_id";

    /**
     * Creates the full current schema for a fresh database; an upgraded database gets the later
     * columns at its end instead, which is harmless because every read looks columns up by name.
     */
    private static final String DATABASE_CREATE_TICKET_TABLE =
            "CREATE TABLE " + sTableName + " (" +
                    TICKET_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FROM_NAME + " TEXT, " +
                    TO_NAME + " TEXT, " +
                    TICKET_ID + " TEXT, " +
                    TICKET_GUID_ID + " TEXT, " +
                    CREATION_TIME_STAMP + " INTEGER, " +
                    ACTIVATION_TIME_STAMP + " INTEGER, " +
                    ACTIVATION_END_TIME_STAMP + " INTEGER, " +
                    ACTIVATION_MIN_VALID_TIME + " INTEGER, " +
                    EXPLICIT_VALID_TIME_END + " INTEGER, " +
                    TICKET_PRICE + " TEXT," +
                    TICKET_TYPE + " TEXT, " +
                    TICKET_TYPE_ICON_ID + " INTEGER, " +
                    TICKET_STATUS + " INTEGER, " +
                    AZTEC_IMAGE + " BLOB, " +
                    AZTEC_VALIDITY_END_TIME + " INTEGER, " +
                    TICKET_IS_GIFT + " INTEGER, " +
                    TICKET_FROM_BIG_ZONE + " TEXT, " +
                    TICKET_TO_BIG_ZONE + " TEXT, " +
                    TICKET_IS_FERRY + " INTEGER" + ");";

    @Override
    protected String getTableName() {
        return sTableName;
    }

    /**
     * Gives the ORDER BY clause that the queries below append after a space.
     */
    public enum SortOrder {
        DB_ROW_ASCENDING,
        DB_ROW_DESCENDING,
        ACTIVATION_TIME_DESCENDING;

        public String getOrderString() {
            String orderString;
            switch (this) {
                case DB_ROW_ASCENDING:
                    orderString = "ORDER BY " + TICKET_ROW_ID + " ASC";
                    break;

                case DB_ROW_DESCENDING:
                    orderString = "ORDER BY " + TICKET_ROW_ID + " DESC";
                    break;

                case ACTIVATION_TIME_DESCENDING:
                    orderString = "ORDER BY " + ACTIVATION_TIME_STAMP + " DESC";
                    break;

                // None of the three constants reaches this branch; it keeps ascending row order as
                // a fallback.
                default:
                    orderString = "ORDER BY " + TICKET_ROW_ID + " ASC";
                    break;
            }

            return orderString;
        }
    }

    /**
     * Each check is separate and none returns early, so a database at version 1 runs every ALTER
     * in turn while one at version 6 only gets the last three columns.
     */
    @Override
    public void upgrade(int oldVersion, SQLiteDatabase db) {
        if (oldVersion <= DatabaseHelper.DB_VERSION_1) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + CREATION_TIME_STAMP + ";");
        }
        if (oldVersion <= DatabaseHelper.DB_VERSION_3) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_TYPE_ICON_ID + ";");
        }
        if (oldVersion <= DatabaseHelper.DB_VERSION_4) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + AZTEC_IMAGE + ";");
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + AZTEC_VALIDITY_END_TIME + ";");
            // The NOT NULL default fills existing rows with -1, and with 0 for the gift and ferry
            // flags below, so old tickets read back with defined values.
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + EXPLICIT_VALID_TIME_END + " INTEGER NOT NULL DEFAULT -1;");
        }
        if (oldVersion <= DatabaseHelper.DB_VERSION_5) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_IS_GIFT + " INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVersion <= DatabaseHelper.DB_VERSION_6) {
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_FROM_BIG_ZONE + ";");
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_TO_BIG_ZONE + ";");
            db.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_IS_FERRY + " INTEGER NOT NULL DEFAULT 0;");
        }
    }

    /**
     * Returns 0 without touching the database when ticket is null; otherwise it returns insert's
     * result, which is the new _id that callers then pass to ZoneTable.setZonesForTicket.
     */
    public long addTicket(Ticket ticket, SQLiteDatabase db) {
        long ticketRowId = 0;

        if (ticket != null) {
            ContentValues values = new ContentValues();
            values.put(FROM_NAME, ticket.getFrom());
            values.put(TO_NAME, ticket.getTo());
            values.put(TICKET_ID, ticket.getTicketId());
            values.put(TICKET_GUID_ID, ticket.getTicketGUID());
            values.put(CREATION_TIME_STAMP, ticket.getTicketcreateDateTime());
            values.put(ACTIVATION_TIME_STAMP, ticket.getActivationTimeStampUtc());
            // Writing 0 here makes getTicketFromCursor treat the row as the new time format.
            values.put(ACTIVATION_END_TIME_STAMP, 0); // End time is only used by the old time format
            values.put(ACTIVATION_MIN_VALID_TIME, ticket.getMinimumValidityDuration() * MINUTES_TO_MILLIS_FACTOR);
            values.put(EXPLICIT_VALID_TIME_END, ticket.getExplicitValidityEndTime());
            values.put(TICKET_PRICE, ticket.getPrice());
            values.put(TICKET_TYPE, ticket.getType());
            values.put(TICKET_TYPE_ICON_ID, ticket.getTypeIconId());
            // Status is stored as the enum ordinal, so reordering TicketStatus would change the
            // meaning of rows already saved.
            values.put(TICKET_STATUS, ticket.getStatus().ordinal());
            values.put(TICKET_FROM_BIG_ZONE, ticket.getFromBigZone());
            values.put(TICKET_TO_BIG_ZONE, ticket.getToBigZone());
            // The boolean is stored as 1 or 0, and it is read back as true for any value above 0.
            values.put(TICKET_IS_FERRY, ticket.getIsFerry() ? 1 : 0);

            ticketRowId = db.insert(sTableName, null, values);
        }

        return ticketRowId;
    }

    /**
     * Updates only the row with this _id; if no row has that id, nothing changes.
     */
    public void setTicketStatus(long dbTicketId, Ticket.TicketStatus status, SQLiteDatabase db) {
        String where = TICKET_ROW_ID + "=" + dbTicketId;

        ContentValues values = new ContentValues();
        values.put(TICKET_STATUS, status.ordinal());

        db.update(sTableName, values, where, null);
    }

    /**
     * Setting the end time to 0 along with the new activation time makes the row read back in the
     * new time format from now on.
     */
    public void setTicketStatusAndActivationTime(long dbTicketId, Ticket.TicketStatus status,
                                                 long activationTime, SQLiteDatabase db) {
        String where = TICKET_ROW_ID + "=" + dbTicketId;

        ContentValues values = new ContentValues();
        values.put(TICKET_STATUS, status.ordinal());
        values.put(ACTIVATION_TIME_STAMP, activationTime);
        values.put(ACTIVATION_END_TIME_STAMP, 0); // End time is only used by the old time format

        db.update(sTableName, values, where, null);
    }

    /**
     * Returns the newest rows first, because _id grows with each insert.
     */
    private Cursor getTicketsCursor(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM " + sTableName + " " + SortOrder.DB_ROW_DESCENDING.getOrderString(), null);
        return c;
    }

    /**
     * Gives an empty list when the table is empty or no cursor is returned; the cursor is closed
     * after the last row is read.
     */
    public ArrayList<Ticket> getAllTickets(ZoneTable zoneTable, SQLiteDatabase db) {
        Cursor c = getTicketsCursor(db);
        ArrayList<Ticket> tickets = new ArrayList<>();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Ticket readTicket = getTicketFromCursor(c, zoneTable, db);
                    tickets.add(readTicket);
                } while (c.moveToNext()); // move to next until finished
            }

            c.close();
        }

        return tickets;
    }

    /**
     * Reads the row under the cursor's current position without moving it, and calls ZoneTable for
     * that row's zones.
     */
    private Ticket getTicketFromCursor(Cursor c, ZoneTable zoneTable, SQLiteDatabase db) {
        Ticket.Builder ticketBuilder = new Ticket.Builder();
        long activationEndTime;
        long activationStartTime;
        int statusOrdinal;
        int rowDbId;

        // The _id is read as an int, since ZoneTable.getZonesForTicket takes an int id.
        rowDbId = c.getInt(c.getColumnIndex(TICKET_ROW_ID));

        ticketBuilder.setDbTicketId(rowDbId).setFrom(c.getString(c.getColumnIndex(FROM_NAME)))
                .setTo(c.getString(c.getColumnIndex(TO_NAME)))
                .setTicketId(c.getString(c.getColumnIndex(TICKET_ID)))
                .setTicketUUID(c
                        .getString(c.getColumnIndex(TICKET_GUID_ID)))
                .setTicketCreateTime(c.getLong(c.getColumnIndex(CREATION_TIME_STAMP)))
                .setFromBigZone(c.getString(c.getColumnIndex(TICKET_FROM_BIG_ZONE)))
                .setToBigZone(c.getString(c.getColumnIndex(TICKET_TO_BIG_ZONE)))
                .setIsFerry(c.getInt(c.getColumnIndex(TICKET_IS_FERRY)) > 0);

        activationStartTime = c.getLong(c.getColumnIndex(ACTIVATION_TIME_STAMP));
        activationEndTime = c.getLong(c.getColumnIndex(ACTIVATION_END_TIME_STAMP));

        long minimumValidityDuration = c.getLong(c
                .getColumnIndex(ACTIVATION_MIN_VALID_TIME));

        // The stored milliseconds are divided back into minutes, so 1,800,000 becomes 30.
        ticketBuilder.setMinimumValidityDuration(minimumValidityDuration / MINUTES_TO_MILLIS_FACTOR)
                .setExplicitValidityEndTime(c.getInt(c.getColumnIndex(EXPLICIT_VALID_TIME_END)))
                .setPrice(c.getString(c.getColumnIndex(TICKET_PRICE)))
                .setTypeName(c.getString(c.getColumnIndex(TICKET_TYPE)))
                .setTypeIconId(c.getInt(c.getColumnIndex(TICKET_TYPE_ICON_ID)));

        statusOrdinal = c.getInt(c.getColumnIndex(TICKET_STATUS));
        ticketBuilder.setStatus(statusOrdinal);

        // Rows with a positive end time that are not INACTIVE keep the old start and end pair; for
        // example end 0 or status INACTIVE takes the else branch and uses only the activation
        // timestamp.
        if (activationEndTime > 0 && statusOrdinal != Ticket.TicketStatus.INACTIVE.ordinal()) {
            ticketBuilder.setOldTimeFormatInfo(activationStartTime, activationEndTime);
        } else {
            ticketBuilder.setActivationTimeStampUtc(activationStartTime);
        }

        // Zones are added in the order ZoneTable returns them, which is the order they were
        // inserted.
        for (String ticketZone : zoneTable.getZonesForTicket(rowDbId, db)) {
            ticketBuilder.addZone(ticketZone);
        }

        return ticketBuilder.build();
    }

    /**
     * The GUID is bound as a parameter; if several rows share it, descending row order makes the
     * most recently inserted one win, and null is returned when none match.
     */
    public Ticket getTicketByGuid(String ticketGuid, ZoneTable zoneTable, SQLiteDatabase db) {
        Ticket retTicket = null;
        Cursor c = db.rawQuery("SELECT * FROM " + sTableName + " WHERE " + TICKET_GUID_ID + "=?"
                + " " + SortOrder.DB_ROW_DESCENDING.getOrderString(), new String[]{ticketGuid});

        if (c != null) {
            if (c.moveToFirst()) {
                retTicket = getTicketFromCursor(c, zoneTable, db);
            }

            c.close();
        }

        return retTicket;
    }

    /**
     * Uses newest-row-first order.
     */
    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus status, ZoneTable zoneTable, SQLiteDatabase db) {
        return getTicketsByStatus(status, zoneTable, SortOrder.DB_ROW_DESCENDING, db);
    }

    /**
     * The status ordinal is written into the SQL itself, so matching depends on the same ordinal
     * mapping used when the row was saved.
     */
    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus status, ZoneTable zoneTable, SortOrder order, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM " + sTableName + " WHERE "
                + TICKET_STATUS + "=" + status.ordinal() + " " + order.getOrderString(), null);

        ArrayList<Ticket> tickets = new ArrayList<>();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Ticket readTicket = getTicketFromCursor(c, zoneTable, db);
                    tickets.add(readTicket);
                } while (c.moveToNext()); // move to next until finished
            }

            c.close();
        }

        return tickets;
    }

    /**
     * The where clause "1" matches every row; zone rows in ZoneTable are not touched.
     */
    public void clear(SQLiteDatabase db) {
        db.delete(sTableName, "1", null);
    }

    /**
     * Removes only the ticket row; its zones stay until ZoneTable.deleteZonesForTicket is called
     * with the same id.
     */
    public void deleteTicket(long dbTicketId, SQLiteDatabase db) {
        String where = TICKET_ROW_ID + "=?";
        db.delete(sTableName, where, new String[]{String.valueOf(dbTicketId)});
    }

    /**
     * Deletes every row whose ticket id equals the given string, which may be any number of rows.
     */
    public void deleteTicketByTicketId(String ticketId, SQLiteDatabase db) {
        String where = TICKET_ID + "=?";
        db.delete(sTableName, where, new String[]{ticketId});
    }


    @Override
    public String getCreationStatement() {
        return DATABASE_CREATE_TICKET_TABLE;
    }

    /**
     * Static so it can be called without an instance; IF EXISTS lets it run when the table was
     * never created.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + sTableName);
    }
}
