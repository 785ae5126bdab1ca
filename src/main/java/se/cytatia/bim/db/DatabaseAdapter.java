/*
 * Gives the app one shared handle on the encrypted SQLCipher ticket database and routes each call
 * to the table object that owns the rows, passing it the same open connection. getInstance builds
 * the tables and helper once, then opens the database, or reopens it after close or
 * deleteDatabase. SQLCipher's native libraries must already be loaded, through loadLibs, before
 * that open happens. Each write to the ticket table ends by notifying the registered
 * TicketsChangedListeners, which are held weakly, so a listener that has been garbage collected
 * drops out without unregistering.
 */
package se.cytatia.bim.db;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.db.tables.CardInfoTable;
import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketFetchReportTable;
import se.cytatia.bim.db.tables.TicketPatternTable;
import se.cytatia.bim.db.tables.TicketStatusReportTable;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.db.tables.TicketTable.SortOrder;
import se.cytatia.bim.db.tables.ZoneTable;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.TicketPattern;

public class DatabaseAdapter {

	private static final String TAG = "DatabaseAdapter";

	/**
	 * Created on the first getInstance call and reused for the life of the process.
	 */
	private static DatabaseAdapter mInstance = null;
	private final Context context;
	/**
	 * Static so the native libraries are loaded at most once per process, whichever instance asks.
	 */
	private static boolean sLibrariesLoaded = false;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public static final String DATABASE_NAME = "bim_ticket";

	static final String PASSWORD = "DATABASE_PASSWORD_PLACEHOLDER";

	private static final boolean DEBUG = false;

	private TicketTable mTicketTable;
	private ZoneTable mZoneTable;
	private TicketPatternTable mTicketPatternTable;
	private CardInfoTable mCardInfoTable;
	private TicketStatusReportTable mTicketStatusReportTable;
	private TicketFetchReportTable mTicketFetchReportTable;

	/**
	 * Weak references keep a registered listener, such as a screen, from being held in memory by
	 * this static list; entries whose referent has been collected are pruned in
	 * notifyTicketsChanged and registerTicketsChangedListener.
	 */
	private static List<WeakReference<TicketsChangedListener>> mTicketsChangedListeners = new ArrayList<WeakReference<TicketsChangedListener>>();

	private DatabaseAdapter(Context ctx) {
		this.context = ctx;

		
		mTicketTable = new TicketTable();
		mZoneTable = new ZoneTable();
		mTicketPatternTable = new TicketPatternTable();
		mCardInfoTable = new CardInfoTable();
		mTicketStatusReportTable = new TicketStatusReportTable();
		mTicketFetchReportTable = new TicketFetchReportTable();

		// Add your tables to this list
		ArrayList<Table> tableList = new ArrayList<Table>();
		// The helper creates and upgrades tables by iterating this list in order, so the order
		// here is the order of CREATE and upgrade steps.
		tableList.add(mTicketTable);
		tableList.add(mZoneTable);
		tableList.add(mTicketPatternTable);
		tableList.add(mCardInfoTable);
		tableList.add(mTicketStatusReportTable);
		tableList.add(mTicketFetchReportTable);

		// The helper is a singleton as well, so the name and table list take effect only on its
		// first construction.
		dbHelper = DatabaseHelper.getInstance(ctx, DATABASE_NAME, tableList);
	}

	public static DatabaseAdapter getInstance(Context ctx) {
		if (mInstance == null) {
			// The application context is stored so that the long-lived singleton holds no
			// reference to the calling activity.
			mInstance = new DatabaseAdapter(ctx.getApplicationContext());
		}

		// Runs on every call, not just the first, so a caller gets an open connection again after
		// close or deleteDatabase has shut it.
		if (mInstance.db == null || !mInstance.db.isOpen()) {
			mInstance.open();
		}

		return mInstance;
	}

	private void open() {
		// Opening with the key runs the helper's onCreate on a new file, or onUpgrade when the
		// stored version is below 7.
		db = dbHelper.getWritableDatabase(PASSWORD);
	}

	/**
	 * Returns true when the libraries are already loaded or load now. Any Throwable, such as
	 * UnsatisfiedLinkError, returns false and leaves the flag unset, so a later call tries again.
	 */
	public static boolean loadLibs(Context context) {
		try {			
			if (!sLibrariesLoaded) {
				SQLiteDatabase.loadLibs(context);
				sLibrariesLoaded = true;
			}
			return true;
		}catch(Throwable t) {
			return false;
		}

	}

	/**
	 * Methods called on this instance afterwards use the closed connection until getInstance
	 * reopens it.
	 */
	public void close() {
		db.close();
	}

	// ---------------- Ticket table ------------------

	public long addTicket(Ticket ticket) {
		// The ticket row is written first because its generated id is the key under which the zone
		// rows are stored.
		long id = mTicketTable.addTicket(ticket, db);
		final ArrayList<String> zones = ticket.getZoneList();
		mZoneTable.setZonesForTicket(id, zones, db);
		// One notification per added ticket, sent after both the ticket and its zones are written.
		notifyTicketsChanged();
		return id;
	}

	public void uppdateTicketStatus(long id, TicketStatus status) {
		mTicketTable.setTicketStatus(id, status, db);
		notifyTicketsChanged();
	}

	public void uppdateTicketStatusWithStartEndValidTime(long id, TicketStatus status, long activationTime) {
		mTicketTable.setTicketStatusAndActivationTime(id, status, activationTime, db);
		notifyTicketsChanged();
	}

	public Ticket getTicketByGuid(String guid) {
		return mTicketTable.getTicketByGuid(guid, mZoneTable, db);
	}

	public ArrayList<Ticket> getTickets() {
		return mTicketTable.getAllTickets(mZoneTable, db);
	}

	public ArrayList<Ticket> getActiveTicketsMostRecentlyActivatedFirst() {
		return mTicketTable.getTicketsByStatus(TicketStatus.ACTIVE, mZoneTable, SortOrder.ACTIVATION_TIME_DESCENDING, db);
	}

	public ArrayList<Ticket> getTicketsByStatus(TicketStatus ticketstatus) {
		return mTicketTable.getTicketsByStatus(ticketstatus, mZoneTable, db);
	}

	public ArrayList<Ticket> getTicketsSortByStatusOrderedByActivationTime(TicketStatus ticketstatus) {
		return mTicketTable.getTicketsByStatus(ticketstatus, mZoneTable, SortOrder.ACTIVATION_TIME_DESCENDING, db);
	}

	public void deleteAllRowsTicketTable() {
		mTicketTable.clear(db);
		notifyTicketsChanged();
	}

	public void deleteTicket(long ticketId) {

		mTicketTable.deleteTicket(ticketId, db);
		// The ticket's zone rows are removed as well, keyed by the same row id, before listeners
		// are told.
		mZoneTable.deleteZonesForTicket(ticketId, db);
		notifyTicketsChanged();
	}

	public void deleteTicketByTicketId(String ticketId) {

		// Matches on the string ticket identifier, not the numeric row id used by deleteTicket.
		mTicketTable.deleteTicketByTicketId(ticketId, db);
		notifyTicketsChanged();
	}

	// ----------------- Ticket pattern table -------------

	public void bulkInsertTicketTemplate(List<TicketPattern> patterns) {
		// Pattern, card and report writes send no notification; only ticket-table changes reach
		// the listeners.
		mTicketPatternTable.addPatterns(patterns, db);
	}

	public void deleteTemplate(long id) {
		mTicketPatternTable.removePattern(id, db);
	}

	public void deleteAllRowsTicketTemplateTable() {
		mTicketPatternTable.removeAllPatterns(db);
	}

	public List<TicketPattern> getTicketPatterns() {
		return mTicketPatternTable.getPatterns(db);
	}

	// -------------- Card info table ---------------------------
	public void addPanHash(CreditCardInfo card) {
		mCardInfoTable.addCard(card, db);
	}

	public ArrayList<CreditCardInfo> getPanHash() {
		return mCardInfoTable.getAllCards(db);
	}


	public CreditCardInfo getActiveCreditCardInfo() {
		return mCardInfoTable.getActiveCard(db);
	}
	
	public void setActiveCreditCardInfo(CreditCardInfo info) {
		mCardInfoTable.setActiveCard(info, db);
	}

	public void deleteAllCreditCardInfoTable() {
		mCardInfoTable.removeAllCards(db);
	}

	public void deletePanHash(String panhash) {
		mCardInfoTable.removeCard(panhash, db);
	}

	// ------ status reports table -------------------------------------------

	public long addStatus(StatusReportType status) {
		// Returns the row id that the report table gives back for the new report.
		return mTicketStatusReportTable.addReport(status, db);
	}

	public ArrayList<StatusReportType> getStatusRepports() {
		return mTicketStatusReportTable.getReports(db);
	}

	public void deleteAllRowsStatusRepportTable() {
		mTicketStatusReportTable.removeAllReports(db);
	}

	public void deleteStatusRepports(List<StatusReportType> reports) {
		mTicketStatusReportTable.removeReports(reports, db);
	}

	// ----- fetched tickets ------------------------------------------------

	public long addFetchedTicketStatus(String ticketguid) {
		return mTicketFetchReportTable.addReport(ticketguid, db);
	}

	public ArrayList<String> getFetchedTickets() {
		return mTicketFetchReportTable.getReports(db);
	}

	public void deleteFetchedTicket(String ticketguid) {
		mTicketFetchReportTable.removeReport(ticketguid, db);
	}

	public void deleteAllRowsFetchedTicketTable() {
		mTicketFetchReportTable.removeAllReports(db);
	}

	public void deleteDatabase() {

		// The file is closed before it is deleted; a later getInstance finds the connection closed
		// and opens it again through the helper.
		if (db.isOpen()) {
			db.close();
		}

		context.deleteDatabase(DATABASE_NAME);
		// Notifies listeners so that views showing tickets can react to the database being
		// deleted.
		notifyTicketsChanged();
	}

	private static void notifyTicketsChanged() {
		if ((mTicketsChangedListeners == null) || (mTicketsChangedListeners.size() <= 0)) {
			return;
		}
		boolean cleanListeners = false;
		// Listeners run on the calling thread, in registration order.
		for (WeakReference<TicketsChangedListener> listenerRef : mTicketsChangedListeners) {
			TicketsChangedListener listener = listenerRef.get();
			if (listener != null) {
				listener.onTicketsChanged();
			} else {
				// Collected references are only noted here and pruned after the loop, because
				// removing from the list while iterating over it would throw
				// ConcurrentModificationException.
				cleanListeners = true;
			}
		}
		if (cleanListeners) {
			removeDeadListeners();
		}
	}

	public static void registerTicketsChangedListener(TicketsChangedListener listener) {
		if (mTicketsChangedListeners != null) {
			// The list holds weak references, so compare the referenced listeners
			boolean alreadyRegistered = false;
			for (WeakReference<TicketsChangedListener> listenerRef : mTicketsChangedListeners) {
				// Matching is by identity, so registering the same object twice keeps a single
				// entry.
				if (listenerRef.get() == listener) {
					alreadyRegistered = true;
					break;
				}
			}
			if (!alreadyRegistered) {
				mTicketsChangedListeners.add(new WeakReference<TicketsChangedListener>(listener));
			}
		}
		// Prunes dead references on every registration, so the list doesn't grow with collected
		// listeners.
		removeDeadListeners();
	}

	public static void unregisterTicketsChangedListener(TicketsChangedListener listener) {
		if ((mTicketsChangedListeners != null) && (mTicketsChangedListeners.size() > 0)) {
			for (Iterator<WeakReference<TicketsChangedListener>> iterator = mTicketsChangedListeners.iterator(); iterator.hasNext();) {
				WeakReference<TicketsChangedListener> listenerRef = iterator.next();
				if (listenerRef.get() == listener) {
					// The entry is removed through the list rather than the iterator, so the
					// method returns at once instead of continuing an iteration over a modified
					// list.
					mTicketsChangedListeners.remove(listenerRef);
					return;
				}
			}
		}
	}

	private static void removeDeadListeners() {
		if ((mTicketsChangedListeners != null) && (mTicketsChangedListeners.size() > 0)) {
			// Dead entries are gathered first and removed together afterwards, because removing
			// during the for-each loop would throw ConcurrentModificationException.
			List<WeakReference<TicketsChangedListener>> removeList = new ArrayList<WeakReference<TicketsChangedListener>>();
			for (WeakReference<TicketsChangedListener> listener : mTicketsChangedListeners) {
				if (listener.get() == null) {
					removeList.add(listener);
				}
			}
			if (removeList.size() > 0) {
				mTicketsChangedListeners.removeAll(removeList);
			}
		}
	}

	public void beginTransaction() {
		// Use the standard SQLite pattern: beginTransaction, the writes, setTransactionSuccessful,
		// then endTransaction in a finally block. Writes made through this adapter in between
		// share the same connection and commit or roll back together.
		db.beginTransaction();
	}

	public void endTransaction() {
		// Without a prior setTransactionSuccessful, this rolls back every write made since
		// beginTransaction.
		db.endTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

}
