package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * Keeps track of active and unactive tickets.
 * 
 */
public class TicketHandler {
    /**
     * Tag for log output; DEBUG is false, so debug-only logging stays off.
     */
    private static final String             TAG                                                    = "TicketHandler";
    private static final boolean            DEBUG                                                  = false;
    private final Context                   context;
    private final ServerCommunicator        mServerCommunicator;
    private DatabaseAdapter                 dbAdapter                                              = null;
    private MyHandler                       mHandler                                               = null;
    /**
     * Notifies all subscribed listeners that the ticket state has changed.
     */
    private final Runnable                  updateTicketStateRunnable                              = new Runnable() {
                                                                                                       public void run() {
                                                                                                           for (int i = 0; i < ticketStateSubscribers.size(); i++) {
                                                                                                               ticketStateSubscribers.get(i).OnTicketStateChanged();
                                                                                                           }
                                                                                                       }
                                                                                                   };
    private static final String             SERVER_ALARM_TIME_EARLIER_THAN_TICKET_ACTIVATION_TIME_MESSAGE                               = "Time at clock sync is earlier than the active ticket's activation time";
    private static final String             SERVER_ALARM_TIME_LATER_THAN_TICKET_ACTIVATION_END_TIME_MESSAGE                               = "Time at clock sync is later than the active ticket's time of expiration";

    /*
     * A Singelton logic.
     */
    private static TicketHandler            mInstance                                                = null;

    /**
     * Gets an instance of this class.
     * 
     * @param context
     *            The context of this object.
     * @return A TicketHandler object.
     */
    public static TicketHandler getInstance(Context context) {
        // The first call creates the instance; the context passed on later calls is ignored.
        if (mInstance == null) {
            mInstance = new TicketHandler(context);
        }
        return mInstance;
    }

    /*
     * } ----------------------------------------------------------- Singelton logic.
     */

    private TicketHandler(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.mServerCommunicator = ServerCommunicator.getInstance();
    }

    /**
     * Consumes active tickets whose activation time has ended and reschedules itself for the
     * still-active ticket that ends first.
     */
    final Runnable ticketActivationTimerValidationRunnable = new Runnable() {
                                                                       public void run() {
                                                                           // This call also sets dbAdapter, which the status
                                                                           // update below depends on.
                                                                           ArrayList<Ticket> list = TicketHandler.this.getActiveTicketList();
                                                                           if (list.size() > 0) {
                                                                               long runableDelay = 0;
                                                                               for (int i = 0; i < list.size(); i++) {
                                                                                   Ticket ticket = list.get(i);
                                                                                   long ticketDelay;
                                                                                   // Old-format tickets are compared in server local
                                                                                   // time; others are compared in server UTC time.
                                                                                   if (ticket.isOldTimeFormat()) {
                                                                                       long currentTime = BimConstants.getInstance().getTimeKeeper(TicketHandler.this.context).getCurrentServerLocalTime();
                                                                                       ticketDelay = ticket.getOldFormatActivationEndTimeStamp() - currentTime;
                                                                                   } else {
                                                                                       long currentTime = BimConstants.getInstance().getTimeKeeper(TicketHandler.this.context).getCurrentServerUtcTime();
                                                                                       ticketDelay = ticket.getActivationEndTimeStampUtc() - currentTime;
                                                                                   }
                                                                                   // A ticket has ended at its end time, the time this
                                                                                   // check is posted for.
                                                                                   if (ticketDelay <= 0) {
                                                                                       // Status code 1 is reported on consumption;
                                                                                       // activateTicket reports 0. The report time is
                                                                                       // server local time.
                                                                                       StatusReportType statusReq = new StatusReportType(ticket.getTicketId(), ticket.getTicketGUID(), 1, BimConstants.getInstance().getTimeKeeper(TicketHandler.this.context).getCurrentServerLocalTime());
                                                                                       StatusRepportHandler.getInstance(TicketHandler.this.context).registerTicketStatus(statusReq);
                                                                                       TicketHandler.this.dbAdapter.uppdateTicketStatus(ticket.get_Id(), Ticket.TicketStatus.CONSUMED);
                                                                                       notifyTicketStateListeners();
                                                                                   } else if (runableDelay == 0 || ticketDelay < runableDelay) {
                                                                                       // The next check runs when the first of the
                                                                                       // still-active tickets ends.
                                                                                       runableDelay = ticketDelay;
                                                                                   }
                                                                               }
                                                                               // With every ticket consumed nothing is left to check.
                                                                               if (runableDelay > 0) postRunnable(this, runableDelay);
                                                                           }
                                                                       }
                                                                   };

    /*
     * Instance variables
     */
    private List<Ticket>                    ticketList                                             = null;
    /** A subscription list for listening to ticket changes. */
    private final ArrayList<OnTicketStateChange> ticketStateSubscribers                                                       = new ArrayList<OnTicketStateChange>();
    /*
     * } ----------------------------------------------------------- Instance variables
     */

    /**
     * Fetch the list of active tickets. This list still has to be checked so that it really is
     * active according to time.
     * 
     * @return The list of active tickets.
     */
    private ArrayList<Ticket> createActiveTicketList() {
        // Every create*List method also refreshes the shared dbAdapter field as a side effect.
        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus.ACTIVE);
    }

    /**
     * 
     * Fetches the list of active tickets in order where the most recently activated ticket is first
     * in the list.
     * 
     * @return A list of active tickets sorted by activation time in decending order.
     */
    private ArrayList<Ticket> createActiveTicketListMostRecentActivationFirst() {
        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getActiveTicketsMostRecentlyActivatedFirst();
    }

    /**
     * Fetch the list of inactive tickets. This list still has to be checked so that it really is
     * inactive according to time.
     * 
     * @return The list of inactive tickets.
     */
    private ArrayList<Ticket> createInactiveTicketList() {
        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getTicketsByStatus(Ticket.TicketStatus.INACTIVE);
    }

    /**
     * Fetch the list of consumed tickets. This list still has to be checked so that it really is
     * consumed according to time.
     * 
     * @return The list of consumed tickets.
     */
    private ArrayList<Ticket> createConsumedTicketList() {
        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus.CONSUMED);
    }

    /**
     * Get active tickets
     * 
     * @return an active ticket list
     */
    public ArrayList<Ticket> getActiveTicketList() {
        // Returns a new list, so callers can modify it without touching the list returned by the
        // adapter.
        ArrayList<Ticket> activeList = new ArrayList<Ticket>();
        ArrayList<Ticket> tList = createActiveTicketList();
        activeList.clear();
        activeList.addAll(tList);
        return activeList;
    }
    /**
     * @return an active ticket list with the most recently activated tickets first followed by earlier one.
     */
    public ArrayList<Ticket> getActiveTicketListMostRecentActivationFirst() {
        ArrayList<Ticket> activeList = new ArrayList<Ticket>();
        ArrayList<Ticket> tList = createActiveTicketListMostRecentActivationFirst();
        activeList.clear();
        activeList.addAll(tList);
        return activeList;
    }

    /**
     * Get inactive tickets
     * 
     * @return an inactive ticket list
     */
    public ArrayList<Ticket> getInactiveTicketList() {
        ArrayList<Ticket> inactiveList = new ArrayList<Ticket>();
        ArrayList<Ticket> tList = createInactiveTicketList();
        inactiveList.clear();
        inactiveList.addAll(tList);
        return inactiveList;
    }

    /**
     * Get consumed tickets.
     * 
     * @return a consumed ticket list.
     */
    public ArrayList<Ticket> getConsumedTicketList() {
        ArrayList<Ticket> consumedList = new ArrayList<Ticket>();
        ArrayList<Ticket> tList = createConsumedTicketList();
        consumedList.clear();
        consumedList.addAll(tList);
        return consumedList;
    }

    /**
     * Activate a ticket.
     * 
     * @param ticket
     *            The ticket to activate.
     * @return true If the ticket is activated and false if the ticket is not activated due to pattern refresh being required.
     */
    public boolean activateTicket(Ticket ticket) {
        // Nothing is changed or reported when the ticket needs a pattern refresh against the
        // template's UTC expiry time.
        boolean ticketIsActivated = false;
        long templateUtcExpiryTime = TemplateHandler.getInstance(context).getTemplateValidEndUTCTime();
        if (!ticket.needsPatternRefresh(BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime(), templateUtcExpiryTime)) {
            ticket.activateTicket(DatabaseAdapter.getInstance(context), context);
            notifyTicketStateListeners();
            // Starts the expiry check so the newly active ticket gets consumed when its activation
            // time ends.
            this.postRunnable(this.ticketActivationTimerValidationRunnable, 0);
            // The activation timestamp is stored in UTC and converted to the server time zone for
            // the status report.
            StatusReportType statusReq = new StatusReportType(ticket.getTicketId(), ticket.getTicketGUID(), 0, DateTimeUtil.convertToTimeZoneMillis(ticket.getActivationTimeStampUtc(), BimConstants.getInstance().getServerTimeZone()));
            StatusRepportHandler.getInstance(context).registerTicketStatus(statusReq);
            ticketIsActivated = true;
        }
        return ticketIsActivated;
    }

    /**
     * Tells every subscriber that the tickets have changed.
     */
    public void triggOnTicketStateChanged() {
        notifyTicketStateListeners();
    }

    private void notifyTicketStateListeners() {
        // With no subscribers nothing is posted.
        if (ticketStateSubscribers.size() > 0) {
            this.postRunnable(updateTicketStateRunnable, 0);
        }
    }

    /**
     * Holds TicketHandler only weakly. It is used only to run posted Runnables, so handleMessage
     * does no work of its own.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<TicketHandler> weakRef;

        public MyHandler(TicketHandler outerType) {
            this.weakRef = new WeakReference<TicketHandler>(outerType);
        }

        @Override
        public void handleMessage(Message msg) {
            TicketHandler service = this.weakRef.get();
            if (service != null) {
            }
            super.handleMessage(msg);
        }
    }

    private void postRunnable(Runnable runnable, long delay) {
        // Created lazily on first post. A Handler built with no Looper argument binds to the
        // current thread's Looper, so the first post must come from a thread that has one.
        if (mHandler == null) mHandler = new MyHandler(this);
        if (delay > 0) mHandler.postDelayed(runnable, delay);
        else
            mHandler.post(runnable);
    }

    /**
     * Calculates the time for a ticket to activate according to if there is any pattern to fit to
     * or not.
     * 
     * @param ticket
     *            The ticket to check.
     */
    public ValidTime getCalculatedActivationTime(Ticket ticket) {
        return ticket.getCalculatedActivationTime(BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime());
    }

    /**
     * Add all tickets that are currently not in the database.
     */

    public synchronized void addTicketListToDb(final List<Ticket> ticketList) {
        dbAdapter = DatabaseAdapter.getInstance(context);
        this.ticketList = ticketList;
        if (this.ticketList != null) {
            Thread addTicketsThread = new Thread() {
                public void run() {
                    try {
                        addTicketsToDb(ticketList);
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
                    }
                    // Cleared when the thread finishes, whether the insert succeeded or failed.
                    TicketHandler.this.ticketList = null;
                }
            };
            addTicketsThread.start();
        }
    }

    /**
     * Add a ticket to the database.
     * 
     * @param ticket
     *            The ticket to add to the database.
     * @return true If the ticket is added, otherwise false.
     * @param forceAdd
     *            If true, the ticket is forced to be added.
     */
    public boolean addTicketToDb(Ticket ticket, boolean forceAdd) {
        boolean ticketAdded = false;
        if (dbAdapter == null) dbAdapter = DatabaseAdapter.getInstance(context);
        if (!forceAdd && isTicketInDb(ticket)) return ticketAdded;
        dbAdapter.addTicket(ticket);
        ticketAdded = true;
        return ticketAdded;
    }

    /**
     * Check if a ticket is already in the database. The ticket GUID is used for the lookup.
     * 
     * @param ticket
     *            The ticket to check.
     * @return true If the ticket is in the db, otherwise false.
     */
    private boolean isTicketInDb(Ticket ticket) {
        boolean ticketInDb = false;
        ticketInDb = dbAdapter.getTicketByGuid(ticket.getTicketGUID()) == null ? false : true;
        return ticketInDb;
    }

    /**
     * Removes a ticket from the database.
     * 
     * @param ticketDbId
     *            The database id of the ticket that should be removed from db.
     */
    public void removeConsumedTicketFromDb(long ticketDbId) {
        // Listeners are notified even if no row matched the id.
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.deleteTicket(ticketDbId);
        notifyTicketStateListeners();
    }

    /**
     * Removes a ticket from the database with the ticket id that is specified by the server.
     * 
     * @param ticket_id
     *            The ticket id that should be removed.
     */
    public void removeTicketFromDbByTicketId(String ticket_id) {
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.deleteTicketByTicketId(ticket_id);
        notifyTicketStateListeners();
    }

    /**
     * Updates the ticket in the db with the database id
     * 
     * @param ticketDbId
     *            the Db id.
     * @param ticketStatus
     *            The tickets new status.
     */
    public void uppdateTicketStatus(long ticketDbId, Ticket.TicketStatus ticketStatus) {
        // Unlike the removal methods, this does not notify listeners.
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.uppdateTicketStatus(ticketDbId, ticketStatus);
    }

    /**
     * Registers an observer that listens to if ticket status changes.
     * 
     * @param ots
     *            An object of the class OnTicketStateChange. The object that wants to be updated
     *            with ticket changes.
     */
    public void registerForTicketState(OnTicketStateChange ots) {
        try {
            ticketStateSubscribers.add(ots);
            // Each registration posts a new run of the expiry check immediately.
            this.postRunnable(ticketActivationTimerValidationRunnable, 0);
        } catch (ClassCastException e) {
            throw new ClassCastException(ots.toString() + " must implement OnTicketStateChange");
        }
    }

    /**
     * Removes/unsubscribes ticket change listener.
     * 
     * @param ots
     *            the subscribing
     */
    public void removeForTicketState(OnTicketStateChange ots) {
        int index = ticketStateSubscribers.indexOf(ots);
        if (index >= 0) ticketStateSubscribers.remove(index);
    }

    /**
     * Add all given tickets that are not already in the database.
     */
    synchronized void addTicketsToDb(List<Ticket> tickets) {

        List<Ticket> dbTickets = dbAdapter.getTickets();

        int ticketCount = tickets.size();
        for (int i = 0; i < ticketCount; i++) {

            Ticket ticket = tickets.get(i);
            if (!dbTickets.contains(ticket)) {
                addTicketToDb(ticket, true);
            }
        }
    }

    /**
     * Due to a change in time it will be checked if ticket will change its status from active to
     * consumed. If this is the case a warning will be reported to the server.
     * 
     * @param oldTime
     *            the old time in UTC
     * @param newTime
     *            the new time in UTC.
     */
    public void reportIfActiveTicketsWillBeConsumedWithNewTime(long oldTime, long newTime) {
        TicketHandler ticketHandler = TicketHandler.getInstance(context);
        List<Ticket> activeTicketsList = ticketHandler.getActiveTicketList();
        List<Ticket> ticketsWithOldTimeBeforTicketActivationTime = new ArrayList<Ticket>();
        List<Ticket> ticketsWithOldTimeAfterTicketTimeLimit = new ArrayList<Ticket>();
        for (Ticket ticket : activeTicketsList) {
            if (newTime < ticket.getActivationTimeStampUtc()) ticketsWithOldTimeBeforTicketActivationTime.add(ticket);
            else if (newTime > ticket.getActivationEndTimeStampUtc()) ticketsWithOldTimeAfterTicketTimeLimit.add(ticket);
        }
        removeTicketsThatWhereAlreadyExpiredOrReported(oldTime, ticketsWithOldTimeBeforTicketActivationTime);
        removeTicketsThatWhereAlreadyExpiredOrReported(oldTime, ticketsWithOldTimeAfterTicketTimeLimit);
        if (ticketsWithOldTimeBeforTicketActivationTime.size() > 0 || ticketsWithOldTimeAfterTicketTimeLimit.size() > 0) {
            String appId = PrefUtil.getApplicationAppidPref(context);
            String appGuid = PrefUtil.getApplicationGuidPref(context);
            // The same keystore stream is passed to every alarm call in this batch.
            InputStream keystore = context.getResources().openRawResource(R.raw.keystore);
            for (Ticket ticket : ticketsWithOldTimeBeforTicketActivationTime) {
                // Replies are discarded through NullListener.
                mServerCommunicator.logAlarmWarning(appId, appGuid, ticket.getTicketId(), SERVER_ALARM_TIME_EARLIER_THAN_TICKET_ACTIVATION_TIME_MESSAGE, keystore, new NullListener());
            }
            for (Ticket ticket : ticketsWithOldTimeAfterTicketTimeLimit) {
                mServerCommunicator.logAlarmWarning(appId, appGuid, ticket.getTicketId(), SERVER_ALARM_TIME_LATER_THAN_TICKET_ACTIVATION_END_TIME_MESSAGE, keystore, new NullListener());
            }
        }
    }

    /**
     * Keeps only tickets with activationTime <= oldTime <= endTime (bounds inclusive). It filters
     * in place through the iterator, which avoids ConcurrentModificationException.
     */
    private void removeTicketsThatWhereAlreadyExpiredOrReported(long oldTime, List<Ticket> ticketsToBeReportedIfNotProblematic) {
        Iterator<Ticket> ticketIterator = ticketsToBeReportedIfNotProblematic.iterator();
        while (ticketIterator.hasNext()) {
            Ticket ticket = ticketIterator.next();
            boolean validActiveTicketWithCorrectTime = oldTime >= ticket.getActivationTimeStampUtc() && oldTime <= ticket.getActivationEndTimeStampUtc();
            if (!validActiveTicketWithCorrectTime) ticketIterator.remove();
        }
    }

    /**
     * Ignores every response, error and cancel for fire-and-forget alarm requests.
     */
    private static class NullListener implements OnHttpModelControlListener {
        @Override
        public void onData(Object data, Object cookie) {
        }

        @Override
        public void onError(SHError error) {
        }

        @Override
        public void onCancel() {
        }
    }
}
