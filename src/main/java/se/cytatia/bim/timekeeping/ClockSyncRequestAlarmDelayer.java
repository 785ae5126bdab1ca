/*
 * Implements ClockSyncRequestDelayer with AlarmManager. doSyncAfterDelay schedules a one-shot
 * alarm that starts BimService with the scheduled-sync action and the request id, and
 * cancelFutureRequests cancels the alarm scheduled last. The delay is measured on elapsedRealtime,
 * so changes to the wall clock don't move it.
 */
package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.service.BimService;
import se.cytatia.bim.util.AnalyticsTracker;

public class ClockSyncRequestAlarmDelayer implements ClockSyncRequestDelayer {

    private static final String TAG = "ClockSyncRequestAlarmDelayer";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    
    public static final String ACTION_ON_TRIGGER_SCHEDULED_SYNC = "se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync";
    public static final String EXTRA_REQUEST_ID = "request_id";
    
    private int mPendingRequestId = -1;
    private Intent mOnScheduledSyncIntent;
    private PendingIntent mPendingAlarm;
    private Context mContext;
    
    public ClockSyncRequestAlarmDelayer(Context context) {
        mContext = context;
        
        mOnScheduledSyncIntent = new Intent(ACTION_ON_TRIGGER_SCHEDULED_SYNC);
        // Makes the intent explicit, so the alarm starts BimService, which receives the action and
        // the request id.
        mOnScheduledSyncIntent.setClass(mContext, BimService.class);
    }
    
    @Override
    public void doSyncAfterDelay(int id, long delayMillis) {
        if (DEBUG) {
            Log.d(TAG, "doSyncAfterDelay - id: " + id + " delay (s): " + (delayMillis / 1000));
        }
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The same Intent is reused for every call, so this extra is overwritten with the id
            // of this call.
            mOnScheduledSyncIntent.putExtra(EXTRA_REQUEST_ID, id);
            // The id is also the request code. FLAG_CANCEL_CURRENT replaces an earlier
            // PendingIntent with the same id and intent, and FLAG_ONE_SHOT lets it fire only once.
            mPendingAlarm = PendingIntent.getService(mContext, id, mOnScheduledSyncIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            // ELAPSED_REALTIME does not wake the device, so the alarm may fire late while the
            // device sleeps.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis, mPendingAlarm);
            if (DEBUG) {
                Log.d(TAG, "Alarm set");
            }
        } else {
            // Without an AlarmManager nothing is scheduled; the warning and the analytics event
            // happen only when DEBUG is on.
            if (DEBUG) {
                Log.w(TAG, "Couldn't get alarm manager");
                AnalyticsTracker.getInstance().reportEvent("Errors", "Clock sync reschedule failed", "No alarm manager");
            }
        }
    }

    @Override
    public void cancelFutureRequests() {
        // Only the PendingIntent from the latest doSyncAfterDelay call is held, so that is the
        // alarm cancelled here.
        if (mPendingAlarm != null) {
            AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(mPendingAlarm);
            }
            if (DEBUG) {
                Log.d(TAG, "Removing pending alarms");
            }
        }
    }
}
