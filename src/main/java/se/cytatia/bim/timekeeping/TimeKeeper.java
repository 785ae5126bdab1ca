package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.TimeZone;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * The main class responsible handling clock sync activities and clock calculations.
 * <p>
 * The clock calculation is based on the difference between the monotonic device clock (rt)
 * and the server clock (UTC).
 */
public class TimeKeeper implements ClockSyncScheduler.ClockSyncSchedulerListener {
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    /**
     * Always false because of "&& false", so verbose logging stays off whatever DEBUG is.
     */
    private static final boolean DEBUG_VERBOSE = DEBUG && false;

    /** Minimum advance in ms before a deduced time is stored persistently */
    private static final long MIN_TIME_RESOLUTION = 300000L;

    private static Context sApplicationContext;

    /**
     * 0 means not loaded yet. getLastDeducedTime then fills it from the persisted minimum.
     */
    private long mLastDeducedTime;
    /**
     * Starts at 0, so after construction the first deduced time above 300 000 ms is always
     * written.
     */
    private long mLastStoredDeducedTime;
    private final BootEventHandler mBootEventHandler;
    private final ClockCalculator mClockCalculator;
    private final TimeKeeperValues mTimeKeeperValues;
    private final ClockSyncScheduler mClockSyncScheduler;
    private final AppStartHandler mAppStartHandler;
    private final TicketHandler mTicketHandler;

    /** The debug tag */
    private static final String TAG = "TimeKeeper";


    TimeKeeper(TimeKeeperValues timeKeeperValues, BootEventHandler bootEventHandler, ClockCalculator 
            clockCalculator, ClockSyncScheduler clockScheduler, AppStartHandler appStartHandler, TicketHandler ticketHandler) {
        mBootEventHandler = bootEventHandler;
        mClockCalculator = clockCalculator;
        mTimeKeeperValues = timeKeeperValues;
        mClockSyncScheduler = clockScheduler;
        mAppStartHandler = appStartHandler;
        mTicketHandler = ticketHandler;
        
    }

    /**
     * main public initiator.
     */
    public void init() {
        mBootEventHandler.init(mClockCalculator, mTimeKeeperValues);
        mClockSyncScheduler.setListener(this);
    }

    /**
     * Updates the minimum allowed server utc time found during this session and possibly stores the
     * value persistently.
     *
     * @param deducedTime the time to store
     * @param forceWrite force storing it persistently
     */
    private void updateMinAllowedDeducedUtcTime(long deducedTime, boolean forceWrite) {
        if (DEBUG_VERBOSE) {
            Log.d(TAG, "Update min allowed deduced UTC time in memory: "
                    + DateTimeUtil.getDateTimeInUtc(deducedTime));
        }
        // If the new time given is more than 5 minutes advanced compared to the last
        // stored time, write this to persistent.
        if (forceWrite || (deducedTime - mLastStoredDeducedTime) > MIN_TIME_RESOLUTION) {
            if (DEBUG_VERBOSE) {
                Log.d(TAG, "Storing minimum allowed server UTC time persistently: "
                        + DateTimeUtil.getDateTimeInUtc(deducedTime));
            }
            mLastStoredDeducedTime = deducedTime;
            mTimeKeeperValues.setMinimumAllowedServerUtcTime(mLastStoredDeducedTime);
        }
        // The in-memory value is always updated. It is the lower bound for the backwards check.
        mLastDeducedTime = deducedTime;
    }

    /**
     * Returns the last time we deduced the time for, used for sanity checking only.
     *
     * @return time in ms
     */
    private long getLastDeducedTime() {
        // Lazy load, so the backwards check still holds after a process restart.
        if (mLastDeducedTime == 0) {
            mLastDeducedTime = mTimeKeeperValues.getMinimumAllowedServerUtcTime();
        }
        return mLastDeducedTime;
    }

    /**
     * Returns the clock UTC time at the specified elapsed real time.
     *
     * @param elapsedRealtime the time of the device uptime to get the UTC time for
     * @return server utc
     */
    public long deduceServerUTCTime(long elapsedRealtime) {
        // get the time
        long deducedUtcTime = mClockCalculator.deduceServerUTCTime(elapsedRealtime);

        if (DEBUG_VERBOSE) Log.d(TAG, "deduceServerUtcTime - UTC = "
                + DateTimeUtil.getDateTimeInUtc(deducedUtcTime));

        // sanity check the time
        if (deducedUtcTime < getLastDeducedTime()) {
            if (DEBUG) {
                Log.d(TAG, "Utc time has gone backwards, now: "
                        + DateTimeUtil.getDateTimeInUtc(deducedUtcTime) + " last: "
                                + DateTimeUtil.getDateTimeInUtc(getLastDeducedTime()));
                Log.d(TAG, "Setting clockCanBeTrusted = false and syncNeeded = true and "
                        + "correcting clock");
            }
            // Same form as the rt - st offset stored on a successful sync, with the last deduced
            // time in place of st, so the clock runs on from the bound checked above rather than
            // from the persisted minimum, which can trail it by up to MIN_TIME_RESOLUTION.
            long rt_utc = elapsedRealtime - getLastDeducedTime();
            mClockCalculator.updateVariables(rt_utc);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(rt_utc);
            // Marking the clock untrusted and a sync needed makes the next doSyncIfNeeded request
            // a sync.
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
            // This branch does not update mLastDeducedTime.
            deducedUtcTime = mClockCalculator.deduceServerUTCTime(elapsedRealtime);
        } else {
            updateMinAllowedDeducedUtcTime(deducedUtcTime, false);
        }
        return deducedUtcTime;
    }

    /**
     * Returns the server local time at the specified elapsed real time.
     *
     * @param elapsedRealtime
     *            the time of the device uptime to get the local time for
     *
     * @return the server local time at the specified elapsed real time
     */
    public long deduceServerLocalTime(long elapsedRealtime) {
        // get the time
        long deducedUtcTime = mClockCalculator.deduceServerUTCTime(elapsedRealtime);

        if (DEBUG_VERBOSE) Log.d(TAG, "deduceServerLocalTime - UTC = "
                + DateTimeUtil.getDateTimeInUtc(deducedUtcTime));

        // Local time is taken before the check and taken again if the offset is corrected. The
        // check itself compares UTC times.
        long localTime = mClockCalculator.deduceServerLocalTime(elapsedRealtime);
        // sanity check the time
        if (deducedUtcTime < getLastDeducedTime()) {
            if (DEBUG) {
                Log.d(TAG, "Local time has gone backwards, correcting clock and setting "
                        + "clockCanBeTrusted = false and syncNeeded = true");
            }
            long rt_utc = elapsedRealtime - getLastDeducedTime();
            mClockCalculator.updateVariables(rt_utc);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(rt_utc);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
            localTime = mClockCalculator.deduceServerLocalTime(elapsedRealtime);
        } else {
            updateMinAllowedDeducedUtcTime(deducedUtcTime, false);
        }
        return localTime;
    }

    /**
     * Handles boot events.
     */
    public void handleBoot() {
        mBootEventHandler.handleBoot();
        long nowInElapsedTime = SystemClock.elapsedRealtime();
        long now = mClockCalculator.deduceServerUTCTime(nowInElapsedTime);
        // Forced write, so the time after boot handling becomes the persisted minimum right away.
        updateMinAllowedDeducedUtcTime(now, true);
        // The last known device time and elapsed realtime are stored together. elapsedRealtime is
        // read again here rather than reusing nowInElapsedTime.
        mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
    }

    /**
     * Handles start of application.
     */
    public void handleAppStart() {
        mAppStartHandler.handleAppStart();
        long nowInElapsedTime = SystemClock.elapsedRealtime();
        long now = mClockCalculator.deduceServerUTCTime(nowInElapsedTime);
        // Forced write, as in handleBoot.
        updateMinAllowedDeducedUtcTime(now, true);
        mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
    }

    /**
     * Starts scheduling a sync if needed, on a new thread. Interrupts any ongoing scheduled
     * sync with a new one if there is one.
     *
     * @param keystoreInputStream stream to the keystore bks file used for SSL
     */
    public void doSyncIfNeeded(final InputStream keystoreInputStream) {
        if (DEBUG) Log.d(TAG, "doSyncIfNeeded");
        boolean needSync = false;
        // Unregistered users never sync, whatever the flags say.
        if (mTimeKeeperValues.getUserIsRegistered()) {
            if (mTimeKeeperValues.getSyncNeeded()) {
                needSync = true;
            } else if (!mTimeKeeperValues.getClockCanBeTrusted()) {
                needSync = true;
                mTimeKeeperValues.setSyncNeeded(true);
                if (DEBUG) {
                    Log.w(TAG,
                            "Inconsistent flag state in doSyncIfNeeded(). "
                            + "Both syncNeeded and clockCanBeTrusted is false.");
                }
            } else if (System.currentTimeMillis() - mTimeKeeperValues.getTimeOfLastSuccessfulSync()
                    >= mTimeKeeperValues.getMinimumSyncInterval()) {
                needSync = true;
                if (DEBUG) {
                    Log.d(TAG, "Minimum time since last sync has elapsed so forcing sync.");
                }
                mTimeKeeperValues.setSyncNeeded(true);
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not syncing since user isn't registered");
        }
        if (needSync) {
            // scheduleNewSync must not run on the UI thread, so each call starts its own thread.
            // The stream is handed over to that thread.
            new Thread(new Runnable() {
                public void run() {
                    mClockSyncScheduler.scheduleNewSync(keystoreInputStream);
                }
            }).start();
        }
    }

    /**
     * Called by the alarm.
     * Dispatches the actual requests.
     * 
     * To be called by the class receiving the real-time-clock-wakeup.
     * 
     * @param delayIndex what delay index this request causes
     * @param keystoreInputStream stream to the keystore bks file used for SSL
     */
    public void onScheduledSync(int delayIndex, InputStream keystoreInputStream) {
        mClockSyncScheduler.onScheduledSync(delayIndex, keystoreInputStream);
    }

    @Override
    public void onClockSyncFailed(int numRetries, long timeUntilNextAttempt) {
        if (DEBUG) {
            Log.d(TAG, "onClockSyncFailed - attempt: " + numRetries
                    + " timeUntilNextAttempt: " + timeUntilNextAttempt);
        }
    }

    @Override
    public void onClockSyncSuccess(long st, long rt) {
        if (DEBUG) {
            Log.d(TAG, "onClockSyncSuccess");
        }
        // Read before the offset changes so the ticket handler gets the time before and after the
        // sync. This read can itself trigger the backwards correction.
        long oldDeducedTime = getCurrentServerUtcTime();
        // Example: st = 1 000 000 and rt = 5 000 give an offset of -995 000.
        mClockCalculator.updateVariables(rt - st);
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(rt - st);
        mTimeKeeperValues.setTimeOfLastSuccessfulSync(st);
        mTimeKeeperValues.setSyncNeeded(false);
        mTimeKeeperValues.setClockCanBeTrusted(true);
        // Forced, so st becomes both the persisted and the in-memory minimum, even when it is
        // lower than the previous one.
        updateMinAllowedDeducedUtcTime(st, true);

        // Runs only after all values are updated, with the old and new times.
        mTicketHandler.reportIfActiveTicketsWillBeConsumedWithNewTime(oldDeducedTime, st);
    }

    /**
     * Returns The current server local time calculated by the real time clock.
     *
     * @return the current server local time calculated by the real time clock
     */
    public long getCurrentServerLocalTime() {
        return deduceServerLocalTime(SystemClock.elapsedRealtime());
    }

    /**
     * Returns The current server utc time calculated by the real time clock.
     *
     * @return the current server utc time calculated by the real time clock
     */
    public long getCurrentServerUtcTime() {
        return deduceServerUTCTime(SystemClock.elapsedRealtime());
    }

    /**
     * @return the mClockCanBeTrusted pref
     */
    public boolean canClockBeTrusted() {
        return mTimeKeeperValues.getClockCanBeTrusted();
    }

    public static TimeKeeper create(Context mainContext, TimeZone timeZone) {
        TimeKeeperValues timeKeeperValues = new TimeKeeperValues(mainContext.getApplicationContext());
        BootEventHandler rtp = new BootEventHandler();

        ClockCalculator clockCalculator = new ClockCalculator(timeZone);
        // The calculator is primed with the persisted offset before any time is deduced.
        clockCalculator.updateVariables(timeKeeperValues.getElapsedRealtimeDiffUtc());
        AppStartHandler asp = new AppStartHandler(timeKeeperValues, clockCalculator);

        final ClockSyncDispatcher dispatcher = new ClockSyncDispatcher(ServerCommunicator.getInstance(), PrefUtil.getApplicationAppidPref(mainContext), PrefUtil.getApplicationGuidPref(mainContext), timeKeeperValues);
        final NetworkStateChecker networkStateChecker = new NetworkStateChecker(mainContext.getApplicationContext());
        final ClockSyncRequestAlarmDelayer delayer = new ClockSyncRequestAlarmDelayer(mainContext.getApplicationContext());
        final ClockSyncScheduler scheduler =
            new ClockSyncScheduler(dispatcher, networkStateChecker, delayer);
        sApplicationContext = mainContext.getApplicationContext();
        TicketHandler ticketHandler = TicketHandler.getInstance(mainContext);

        
        return new TimeKeeper(timeKeeperValues, rtp, clockCalculator, scheduler, asp, ticketHandler);
    }

    /**
     * Stores current UTC uptime and associated real time clock value persistently.
     */
    private void maybeUpdateLastStoredTimes() {
        // Skipped until boot has been handled, so values saved before boot handling are not
        // overwritten.
        if (mAppStartHandler.hasHandledBoot()) {
            mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());

            long st = System.currentTimeMillis();
            mTimeKeeperValues.setLastKnownDeviceUtcTime(st);
        } else {
            if (DEBUG) {
                Log.d(TAG, "Not updating last known time values since boot hasn't been handled.");
            }
        }
    }

    /**
     * Updates to the newest st and real time clock value.
     */
    public void onEventReceived() {
        maybeUpdateLastStoredTimes();
    }

    /**
     * Stores values persistently that are needed for device shutdown situations.
     * @param context Context to store values
     */
    public static void onShutdown(Context context) {
        long st = System.currentTimeMillis();
        // Static so it can run without a TimeKeeper. It also marks the shutdown as handled.
        TimeKeeperValues.setValuesAtShutdown(context, st, SystemClock.elapsedRealtime(), true);
    }


    public void onNetworkUp(Context context) {
        // Syncing on network-up waits for boot handling. Each call opens a new keystore stream.
        if (mAppStartHandler.hasHandledBoot()) {
            doSyncIfNeeded(context.getResources().openRawResource(R.raw.keystore));
        }
    }

}
