/*
 * Sends clock sync requests to the server through ServerCommunicator and turns each reply into one
 * of three listener callbacks. An AtomicBoolean lets only one request be in flight, and every
 * response path clears it, including cancel. The round-trip time of each reply, measured on
 * elapsedRealtime, is saved in TimeKeeperValues and sent with the next request along with the
 * attempt number. The attempt number grows with each reply that was too slow and resets to 1 after
 * a fast one.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;

public class ClockSyncDispatcher {
    private static final String TAG = "ClockSyncDispatcher";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    private String mAppId;
    private String mAppUuid;

    private ServerCommunicator mServerCommunicator;
    private TimeKeeperValues mTimeKeeperValues;

    /**
     * elapsedRealtime at the moment the in-flight request was sent; onData reads it to compute the
     * round trip.
     */
    private long mTimeOfDispatch;
    
    /**
     * Sent with each request; it is 1 after a successful sync and goes up after each reply that
     * was too slow, while errors and cancels leave it unchanged.
     */
    private int mClockSyncAttemptNumber = 1;
    private AtomicBoolean mClockSyncOngoing = new AtomicBoolean(false);
    
    public interface ClockSyncDispatchListener {
        void onClockSyncSuccess(long utcTime, long timeOfCurrentElapsedRealtime);
        void onClockSyncError(SHError e);
        void onClockSyncTookTooLong();
    }
    private ClockSyncDispatchListener mListener;
    
    public ClockSyncDispatcher(ServerCommunicator serverCommunicator, String appId, String appUuid, TimeKeeperValues timeKeeperValues) {
        mServerCommunicator = serverCommunicator;
        mAppId = appId;
        mAppUuid = appUuid;
        mTimeKeeperValues = timeKeeperValues;
    }
    
    public void setListener(ClockSyncDispatchListener listener) {
        mListener = listener;
    }
    
    /** dispatchClockSync
     * 
     * @param stream input stream passed on with the clock sync request.
     * @return True if sync was dispatched, false if a request is already ongoing.
     */
    public boolean dispatchClockSync(InputStream stream) {
        boolean wasSuccessful = true;
        // getAndSet claims the in-flight slot atomically, so of two concurrent callers only one
        // sees false and sends a request.
        boolean currentValue = mClockSyncOngoing.getAndSet(true);
        if (!currentValue) {
            mTimeOfDispatch = SystemClock.elapsedRealtime();
            mServerCommunicator.sendClockSync(MessagePolicy.FAST_LANE, mAppId, mAppUuid, 
                    mClockSyncAttemptNumber, mTimeKeeperValues.getLastClockSyncRequestDuration(), 
                    stream, new ClockSyncResponseListener());
        } else {
            if (DEBUG) {
                Log.d(TAG, "Not dispatching clock sync - a request is already ongoing");
            }
            wasSuccessful = false;
        }
        
        return wasSuccessful;
    }
    
    private class ClockSyncResponseListener implements OnHttpModelControlListener {

        @Override
        public void onData(Object data, Object reference) {
            mClockSyncOngoing.set(false);
            long timeOfNow = SystemClock.elapsedRealtime();
            // Round trip from dispatch to reply: a request sent at 100,000 ms and answered at
            // 100,800 ms gives 800.
            long lastSyncDuration = timeOfNow - mTimeOfDispatch;
            
            if (DEBUG && lastSyncDuration < 0) {
                Log.w(TAG, "Last sync duration is negative: " + lastSyncDuration);
            }
            mTimeKeeperValues.setLastClockSyncRequestDuration(lastSyncDuration);
            
            ClockSynchResponse response = (ClockSynchResponse)data;

            // A round trip above the limit supplied by the server is reported as too slow and the
            // server time is not passed on; for example, 800 ms against a limit of 500 raises the
            // attempt number from 1 to 2.
            if (lastSyncDuration > response.getMinAcceptableClockSyncRequestTimeMs()) {
                mClockSyncAttemptNumber++;
                if (mListener != null) {
                    mListener.onClockSyncTookTooLong();
                }
            } else {
                mClockSyncAttemptNumber = 1;
                if (mListener != null) {
                    // Passes the elapsedRealtime at receipt together with the server UTC, so the
                    // listener can pair the two.
                    mListener.onClockSyncSuccess(response.getCurrentDateTimeUTC(), timeOfNow);
                }
            }
            
        }

        @Override
        public void onError(SHError error) {
            mClockSyncOngoing.set(false);
            if (mListener != null) {
                mListener.onClockSyncError(error);
            }
        }

        @Override
        public void onCancel() {
            // Only frees the in-flight slot; the listener is not told.
            mClockSyncOngoing.set(false);
        }
        
    }
}
