package se.cytatia.bim.timekeeping;

import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;

/**
 * Schedules the dispatch of clock sync requests. Retries a failed sync after a fixed series of delays.
 */
public class ClockSyncScheduler implements ClockSyncDispatcher.ClockSyncDispatchListener {

    private static final String TAG = "ClockSyncScheduler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    private ClockSyncDispatcher mClockSyncDispatcher;
    private ClockSyncRequestDelayer mRequestDelayer;
    private NetworkStateChecker mNetworkStateChecker;
    private ClockSyncSchedulerListener mListener;
    
    /** Index into mDelays of the next retry delay */
    private int mDelayIndex = 0;
    /** Delays in ms before each retry */
    private static final long[] mDelays = {0l, 0l, 30*1000l, 30*1000l, 5*60*1000l, 5*60*1000l};

    /**
     * True from scheduleNewSync until a success, until the retries run out or until the device is
     * found offline. It is read only to choose the log message when a new sync interrupts a
     * running schedule.
     */
    private AtomicBoolean mDispatchIsScheduled = new AtomicBoolean(false);


    /**
     * Constructor.
     *
     * @param clockSyncDispatcher Used to dispatch the actual sync requests
     * @param networkStateChecker Used to find out if network is available
     * @param requestDelayer Used to delay sync requests
     */
    public ClockSyncScheduler(ClockSyncDispatcher clockSyncDispatcher,
                              NetworkStateChecker networkStateChecker,
                              ClockSyncRequestDelayer requestDelayer) {
        mClockSyncDispatcher = clockSyncDispatcher;
        // The dispatcher must not be null, since setListener is called on it here. It reports
        // success, error and timeout back to this object.
        mClockSyncDispatcher.setListener(this);
        mNetworkStateChecker = networkStateChecker;
        mRequestDelayer = requestDelayer;
    }


    /**
     * Schedules and sends a new clock sync request.
     * Interrupts an ongoing dispatch session if there is one.
     * Must be called from thread other than the UI thread.
     * 
     * @param keystoreInputStream the keystore used for SSL
     */
    public void scheduleNewSync(InputStream keystoreInputStream) {
        if (mClockSyncDispatcher != null) {
            // Reset first so that pending delayed retries are cancelled and the new session starts
            // again at mDelays[0]. Otherwise an older retry could still fire next to the new
            // request.
            resetSchedule();
            // getAndSet marks the session as running and returns whether one was already running.
            // The result only affects logging.
            if (!mDispatchIsScheduled.getAndSet(true)) {
                if (DEBUG) {
                    Log.d(TAG, "Scheduling new sync");
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Scheduling new sync - interrupting ongoing schedule.");
                }
            }

            mClockSyncDispatcher.dispatchClockSync(keystoreInputStream);
        }
    }


    /**
     * Resets the internal state.
     */
    private void resetSchedule() {
        mRequestDelayer.cancelFutureRequests();
        mDelayIndex = 0;
        if (DEBUG) {
            Log.d(TAG, "Resetting schedule");
        }
    }

    /**
     * Called when the clock sync was successful.
     *
     * @param st time when the clock was set
     * @param rt elapsed real time when the clock was set
     */
    @Override
    public void onClockSyncSuccess(long st, long rt) {
        if (mListener != null) {
            mListener.onClockSyncSuccess(st, rt);
        }
        
        // A success ends the session, so the next failure starts again at the first delay.
        mDelayIndex = 0;
        mDispatchIsScheduled.set(false);
    }


    /**
     * Called when there has been an error.
     *
     * @param error the error
     */
    @Override
    public void onClockSyncError(SHError error) {
        if (DEBUG) {
            Log.d(TAG, "onClockSyncError " + error.getLabel());
        }
        handleClockSyncFailure();
    }


    /**
     * Called when the clock sync took too long.
     */
    @Override
    public void onClockSyncTookTooLong() {
        if (DEBUG) {
            Log.d(TAG, "onClockSyncTookTooLong");
        }
        handleClockSyncFailure();
    }
    
    /**
     * Handles a clock sync failure by scheduling a retry after the next delay if attempts remain
     * and the device is online, otherwise stops the schedule. Notifies the listener either way.
     */
    private void handleClockSyncFailure() {
        long timeUntilNextAttempt = -1;
        // Counts the attempt that just failed: index 0 (the first request failed) gives 1.
        int attemptsMade = mDelayIndex + 1;
        // mDelays has six entries, so at most six retries follow one scheduleNewSync. A failure at
        // index 6 schedules nothing and reports -1.
        if (mDelayIndex >= mDelays.length) {
            if (DEBUG) {
                Log.d(TAG, "handleClockSyncError - not scheduling new sync, we've used up all "
                    + "attempts");
            }
            mDispatchIsScheduled.set(false);
        } else {
            // The first two retries run at once (0 ms), the next two after 30 000 ms, and the last
            // two after 300 000 ms.
            if (mNetworkStateChecker.isOnline()) {
                timeUntilNextAttempt = mDelays[mDelayIndex];
                mRequestDelayer.doSyncAfterDelay(mDelayIndex, timeUntilNextAttempt);
                mDelayIndex++;
            } else {
                if (DEBUG) {
                    Log.d(TAG,
                            "onClockSyncError - stopping schedule since we're offline");
                }
                // Jumping to the end makes any later failure in this session take the exhausted
                // branch until scheduleNewSync resets the index.
                mDelayIndex = mDelays.length;
                mDispatchIsScheduled.set(false);
            }
        }
        if (mListener != null) {
            // timeUntilNextAttempt stays -1 whenever no retry was scheduled.
            mListener.onClockSyncFailed(attemptsMade, timeUntilNextAttempt);
        }
    }


    /**
     * Called by the alarm.
     * Dispatches the actual requests.
     * 
     * @param delayIndex what delay index the request is using
     * @param keystoreInputStream the keystore used for SSL
     */
    public void onScheduledSync(int delayIndex, InputStream keystoreInputStream) {
        if (DEBUG) {
            Log.d(TAG, "onScheduledSync request: " + delayIndex);
        }
        // delayIndex is only logged, because mDelayIndex was already advanced when this retry was
        // scheduled.
        mClockSyncDispatcher.dispatchClockSync(keystoreInputStream);
    }


    public void setListener(ClockSyncSchedulerListener schedulerListener) {
        mListener = schedulerListener;
    }
    
    public interface ClockSyncSchedulerListener {
        public void onClockSyncFailed(int numRetries, long timeUntilNextAttempt);
        public void onClockSyncSuccess(long st, long rt);
    }
}
