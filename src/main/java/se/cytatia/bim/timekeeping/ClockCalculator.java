package se.cytatia.bim.timekeeping;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Keeps one offset, mUtcTimeDiff = elapsedRealtime - server UTC, so server time follows from
 * elapsedRealtime without the phone's wall clock.
 */
public class ClockCalculator {
    private static final String TAG = "ClockCalculator";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    private static final boolean DEBUG_LOCAL_TIME_DEDUCTION = false;
    
    private static final long MILLIS_IN_HOUR = 1000 * 60 * 60;
    
    private long mUtcTimeDiff = 0;
    private TimeZone mServerTimeZone;
    
    public ClockCalculator(TimeZone serverTimeZone) {
        mServerTimeZone = serverTimeZone;
    }
    
    public void updateVariables(long diff) {
        if (DEBUG) {
            Log.d(TAG, "updateVariables: " + diff);
        }
        mUtcTimeDiff = diff;
    }
    
    /** deduceServerUTCTime
     *  
     *  given a device elapsedRealtime, estimate what
     *  UTC time that is according to the server time. 
     */
    long deduceServerUTCTime(long deviceElapsedRealtimeMillis) {
        // Clamped so that a diff larger than elapsedRealtime gives 0 rather than a negative time.
        return Math.max(0, deviceElapsedRealtimeMillis - mUtcTimeDiff);
    }
    
    /** deduceServerLocalTime
     *  
     *  given a device elapsedRealtime, estimate what
     *  local time that is according to the server time. 
     */
    @SuppressLint("SimpleDateFormat")
    long deduceServerLocalTime(long deviceElapsedRealtimeMillis) {
        // Calculate using local time, which is unspecified. Sneaky trick with timezone.
        long deducedServerUtcTime = deduceServerUTCTime(deviceElapsedRealtimeMillis);
        // getOffset takes the instant, so daylight saving applies; a +1 h zone adds 3,600,000 ms.
        // The result is no longer a true UTC instant and must be formatted as UTC to show server
        // wall time.
        long deducedServerLocalTime = Math.max(0, deducedServerUtcTime + mServerTimeZone.getOffset(deducedServerUtcTime));
        
        if (DEBUG_LOCAL_TIME_DEDUCTION) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Log.d(TAG, "Deducing server local time with deviceElapsedRealtimeMillis: " + deviceElapsedRealtimeMillis);
            Log.d(TAG, "deducedServerUtcTime: " + formatter.format(new Date(deducedServerUtcTime)));
            Log.d(TAG, "Server timezone raw offset (h)? " + (float)mServerTimeZone.getRawOffset()/MILLIS_IN_HOUR);
            Log.d(TAG, "local - utc (h)? " + (float)(deducedServerLocalTime - deducedServerUtcTime)/MILLIS_IN_HOUR);
            Log.d(TAG, "Deduced local server time: " + formatter.format(new Date(deducedServerLocalTime)));
        }
        
        return deducedServerLocalTime;
    }

    /** updateVariablesAfterReboot
     *
     *  Given the device clock now, estimate what diff
     *  to update with using the last known clock values
     *  from before the reboot.
     */
    public void updateVariablesAfterReboot(long nowElapsedRealtime, long nowPhoneUtc, long lastKnownUtcTime, long lastKnownElapsedRealtime, long lastTimeDiff) { 
        
        // Treats lastKnownUtcTime and lastKnownElapsedRealtime as taken at the same moment. If the
        // phone clock was set back meanwhile, powerOffInterval goes negative and the estimate is
        // only clamped at 0.
        long phoneUtcBeforeReboot;
        
        
        if (DEBUG) {
            // Only feeds the log below; the diff is overwritten at the end of this method.
            updateVariables(lastTimeDiff);
            long deducedServerLocalTimeBefore = deduceServerLocalTime(lastKnownElapsedRealtime);
            Log.d(TAG, "deduced local before reboot: "
                    + DateTimeUtil.getUnspecifiedTimeZoneDateTime(deducedServerLocalTimeBefore));
            
            phoneUtcBeforeReboot = lastKnownUtcTime;
            Log.d(TAG, "phone clock before reboot: " + DateTimeUtil.getDateTimeInUtc(phoneUtcBeforeReboot));
        }

        
        //Assuming the device clock can be trusted, estimate how long the device has been turned off
        long powerOffInterval = nowPhoneUtc - lastKnownUtcTime;

        if (DEBUG) {
            Log.d(TAG, "phone clock now: " + DateTimeUtil.getDateTimeInUtc(nowPhoneUtc));
            Log.d(TAG, "current uptime in minutes " + ((float)nowElapsedRealtime)/1000/60);
            Log.d(TAG, "phone was off for " + ((float)powerOffInterval/1000/60) + " minutes");
        }
        
        //Given the state before the device was turned off, estimate the current server UTC time
        long estimatedServerUtcNow = Math.max(0, powerOffInterval + lastKnownElapsedRealtime - lastTimeDiff);      
        
        //The new time diff between elapsedRealtime and the server time is the difference between the current elapsedRealtime and the estimate
        long newTimeDiff = nowElapsedRealtime - estimatedServerUtcNow;
        // Example: phone clock 1,000,000 then 1,600,000 gives 600,000 off. Last elapsed 400,000
        // with diff -9,000,000 was server time 9,400,000, so now is 10,000,000. At elapsed 20,000
        // the new diff is -9,980,000.
        updateVariables(newTimeDiff);

        if (DEBUG) {
            long depictedServerLocalTime = deduceServerLocalTime(nowElapsedRealtime);
            Log.d(TAG, "deduced server local time after reboot: "
                    + DateTimeUtil.getUnspecifiedTimeZoneDateTime(depictedServerLocalTime));
        }
    }
    
    /** getServerUtcTimeDiff
     *  
     *  get the difference between device 
     *  elapsedRealtime and actual server 
     *  UTC time.
     */
    public long getServerUtcTimeDiff() {
        return mUtcTimeDiff;
    }
}
