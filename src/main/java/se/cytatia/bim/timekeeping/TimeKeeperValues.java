package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import se.cytatia.bim.service.BimService;
import se.cytatia.bim.util.PrefUtil;

/**
 * Encapsulates some not insignificant amount of shared preferences
 * that the time keeping system needs.
 */
public class TimeKeeperValues {
    /**
     * Every accessor goes through PrefUtil with this context, so values persist across process
     * restarts.
     */
    private Context mApplicationContext;
    private static final String ACTION_BOOT_HANDLED = "se.cytatia.bim.time.boot_handled";
    /**
     * This request code, together with the action and the target class, identifies the boot
     * marker. setBootHandled and getBootHandled must build the same intent with the same code.
     */
    private static final int NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE = 9;
    
    /**
     * One day in milliseconds
    */
    private final static long DAY_IN_MILLIS = 60 * 60 * 24 * 1000;
    
    /**
     * constructor
     * @param applicationContext
     */
    public TimeKeeperValues(Context applicationContext) {
        mApplicationContext = applicationContext;
    }
    
    /** @param b whether or not sync is needed */
    public void setSyncNeeded(boolean b) {
        // syncNeeded and clockCanBeTrusted are separate preferences. Callers keep them in step,
        // and doSyncIfNeeded repairs the case where the clock is untrusted but no sync is marked.
        PrefUtil.setClockSyncNeeded(mApplicationContext, b);
    }
    
    /** @param b if the clock can be trusted */
    public void setClockCanBeTrusted(boolean b) {
        PrefUtil.setClockCanBeTrusted(mApplicationContext, b);
    }
    /** @return if sync is needed */
    public boolean getSyncNeeded() {
        return PrefUtil.getClockSyncNeeded(mApplicationContext);    
    }

    /** @return if the shutdown is properly handled */
    public boolean getShutdownHandled() {
        return PrefUtil.getShutdownHandled(mApplicationContext);
    }
    
    /** @param b whether or not the shutdown is handled */
    public void setShutdownHandled(boolean b) {
        PrefUtil.setShutdownHandled(mApplicationContext, b);
    }

    /** @return if the clock can be trusted */
    public boolean getClockCanBeTrusted() {
        return PrefUtil.getClockCanBeTrusted(mApplicationContext);    
    }

    /** @return the most recently persisted st value */
    public long getLastKnownUtcUptime() {
        // Reads the same st preference that setLastKnownDeviceUtcTime and setValuesAtShutdown
        // write.
        return PrefUtil.get_st_Pref(mApplicationContext);
    }

    /** @return the most recently persisted rt value */
    public long getLastKnownElapsedRealtime() {
        return PrefUtil.get_rt_Pref(mApplicationContext);
    }

    /** @return difference between real time clock and st in ms */
    public long getElapsedRealtimeDiffUtc() {
        return PrefUtil.get_rt_utc_Pref(mApplicationContext);
    }

    /** @param elapsedRealtimeDiffUtc stores the given difference */
    public void setElapsedRealtimeDiffUtc(long elapsedRealtimeDiffUtc) {
        PrefUtil.set_rt_utc_Pref(mApplicationContext, elapsedRealtimeDiffUtc);
    }

    /** @param time time in ms to store */
    public void setMinimumAllowedServerUtcTime(long time) {
        PrefUtil.setMinimumAllowedServerUtcTime(mApplicationContext, time);
    }

    /** @return the minimum allowed utc time in ms */
    public long getMinimumAllowedServerUtcTime() {
        return PrefUtil.getMinimumAllowedServerUtcTime(mApplicationContext);
    }

    /** @param lastClockSyncRequestDuration number of ms it took last time */
    public void setLastClockSyncRequestDuration(long lastClockSyncRequestDuration) {
        PrefUtil.setLastClockSyncRequestDuration(mApplicationContext, lastClockSyncRequestDuration);
    }

    /** @return the latency of the last clock sync request */
    public long getLastClockSyncRequestDuration() {
        return PrefUtil.getLastClockSyncRequestDuration(mApplicationContext);
    }

    /**
     * @param timeOfLastSuccessfulSync in ms
     */
    public void setTimeOfLastSuccessfulSync(long timeOfLastSuccessfulSync) {
        PrefUtil.setTimeOfLastSuccessfulSync(mApplicationContext, timeOfLastSuccessfulSync);
    }

    /** @return if a user is registered to the app */
    public boolean getUserIsRegistered() {
        return PrefUtil.getIsApplicationRegistredAndConfirmedPref(mApplicationContext);
    }
    
    /** @return whether or not protection against circumventing the fare time mechanism
     * is enabled. */
    public boolean getCareAboutClockTampering() {
        // Always true, so the clock checks can never be turned off through this method.
        return true;
    }

    /**
     * Sets the last known elapsed real time.
     *
     * @param elapsedRealtime the new value
     */
    public void setLastKnownElapsedRealtime(long elapsedRealtime) {
        PrefUtil.set_rt_Pref(mApplicationContext, elapsedRealtime);
    }

    /**
     * Sets the last known device time, i.e. the st when the time was last stored.
     *
     * @param st the new value
     */
    public void setLastKnownDeviceUtcTime(long st) {
        PrefUtil.set_st_Pref(mApplicationContext, st);
    }
    
    /**
     * Sets the values needed to compare times at next device boot. Currently, these values 
     * are the last known st time and real time this device knew before shutdown.
     * 
     * @param context
     * @param st last known uptime in milliseconds
     * @param elapsedRealtime last known elapsed real time milliseconds
     * @param shutdownWasHandled whether the call to this method is expected to handle the shutdown completely
     */
    public static void setValuesAtShutdown(Context context, long st, long elapsedRealtime, boolean shutdownWasHandled) {
        // Static so it can run at shutdown without an instance. It writes the same st and rt
        // preferences as the instance setters.
        PrefUtil.set_st_Pref(context, st);
        PrefUtil.set_rt_Pref(context, elapsedRealtime);
        PrefUtil.setShutdownHandled(context, shutdownWasHandled);
    }
    
    /**
     * @return the time when the last successful sync was done, in UTC ms
     */
    public long getTimeOfLastSuccessfulSync() {
        return PrefUtil.getTimeOfLastSuccessfulSync(mApplicationContext);
    }
    
    /**
     * @return the minimum time in ms between successful syncs
     */
    public long getMinimumSyncInterval() {
        // 86 400 000 ms. The int product fits before it is widened to long.
        return 1 * DAY_IN_MILLIS;
    }
    
    
    /*** Boot handling methods start here **/
    /**
     * Marks boot as handled by setting an alarm that never fires. Alarms are cleared
     * at device boot, so the mark lasts until the next boot.
     */
    public void setBootHandled() {
        // Without an AlarmManager no marker is set, and getBootHandled keeps returning false.
        AlarmManager am = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent(ACTION_BOOT_HANDLED);
            intent.setClass(mApplicationContext, BimService.class);
            // FLAG_CANCEL_CURRENT replaces any existing marker with a new one.
            PendingIntent pi = PendingIntent.getService(mApplicationContext, NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // ELAPSED_REALTIME at Long.MAX_VALUE is never reached and does not wake the device.
            // The alarm keeps the PendingIntent registered, and both are dropped at reboot.
            am.set(AlarmManager.ELAPSED_REALTIME, Long.MAX_VALUE, pi);
        }
    }
    
    /**
     * Returns a boolean set by setBootHandled.
     * Used by things that rely on the existing state of boot which is emptied by the AlarmManager at device boot.
     * 
     * @return a boolean indicating whether boot has been handled or not
     */
    public boolean getBootHandled() {
        Intent intent = new Intent(ACTION_BOOT_HANDLED);
        intent.setClass(mApplicationContext, BimService.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this only checks
        // and never creates the marker.
        return PendingIntent.getService(mApplicationContext, NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }
    /*** Boot handling methods end here **/
}
