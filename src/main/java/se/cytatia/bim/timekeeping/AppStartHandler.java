/*
 * Decides, each time the app starts, whether the saved clock state can still be trusted and
 * whether a server clock sync is needed. handleAppStart reads the bootHandled, shutdownHandled,
 * syncNeeded and clockCanBeTrusted flags from TimeKeeperValues. It runs a chain of handlers in a
 * fixed order and writes the flags back through that same object. The ClockCalculator holds the
 * diff between elapsedRealtime and server UTC, and that diff is copied into TimeKeeperValues
 * whenever it changes. Each handler returns whether it reached a decision, and later handlers skip
 * once an earlier one has decided, except the clock-went-backwards check, which always runs.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

public class AppStartHandler {
    private static final String TAG = "AppStartHandler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    private TimeKeeperValues mTimeKeeperValues;
    /**
     * Holds the diff used to turn elapsedRealtime into server UTC time; it is recomputed here
     * after a reboot or when the clock went backwards.
     */
    private ClockCalculator mClockCalculator;

    public AppStartHandler(TimeKeeperValues timeKeeperValues, ClockCalculator clockCalculator) {
        mTimeKeeperValues = timeKeeperValues;
        mClockCalculator = clockCalculator;

    }

    public void handleAppStart() {
        if (DEBUG) {
            Log.d(TAG, "------ App start handling ------" + 
                        "\nbootHandled: " + mTimeKeeperValues.getBootHandled() + 
                        "\nshutdownHandled: " + mTimeKeeperValues.getShutdownHandled() +
                        "\nsyncNeeded: " + mTimeKeeperValues.getSyncNeeded() + 
                        "\nclockCanBeTrusted: " + mTimeKeeperValues.getClockCanBeTrusted());
        }
        
        // Becomes non-zero once any handler has reached a decision; handler results are merged
        // into it with |=.
        int decided = 0;
              
        decided |= handleInconsistentFlags() ? 1 : 0;
        // Checked only when the flags were consistent, so inconsistent flags are treated like a
        // fresh boot: the calculator is recomputed below and the boot flags are reset at the end.
        int bootAlreadyHandled = ((decided == 0) && handleBootAlreadyHandled()) ? 1 : 0;
        decided |= bootAlreadyHandled;
        if (bootAlreadyHandled == 0) {
            // Recomputes the diff from the values saved before the reboot; skipped when
            // bootHandled is set and shutdownHandled is not.
            updateClockCalculatorAfterBoot();
        }
        // The trust check runs only when nothing has decided yet; an untrusted clock is itself the
        // decision, and no flags change.
        decided |= ((decided != 0) || handleClockNotTrusted()) ? 1 : 0;
        // Runs whatever was decided before, so even a start that is already decided still gets its
        // diff clamped when the deduced server time is below the minimum allowed.
        decided |= handleClockHasGoneBackwards() ? 1 : 0;
        // || binds before ?:, so the last handler runs only while decided is still 0; at that
        // point the flags are consistent, bootHandled is false and the clock is trusted.
        decided |= (decided != 0) || handleBootNotHandledShutdownAndClockOk() ? 1 : 0;
        
        
        // Marks the boot as handled so a later app start takes the boot-already-handled path;
        // syncNeeded is forced true as a safeguard.
        if (bootAlreadyHandled == 0) {
            mTimeKeeperValues.setBootHandled();
            mTimeKeeperValues.setShutdownHandled(false);
            if (DEBUG) {
                Log.d(TAG, "Setting sync needed in case we've incorrectly dealt with reboot");
            }
            mTimeKeeperValues.setSyncNeeded(true);
        }
        
        // Always stored, so hasHandledBoot can later detect a reboot because elapsedRealtime has
        // dropped below this value.
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
        
        if (decided == 0 && DEBUG) {
            Log.w(TAG, "Reached end of handleAppStart() without a decision being reached");
        }
        if (DEBUG) {
            Log.d(TAG, "---- App start handling done ----");
        }
    }
    
    /**
     * This is when the boot code didn't run so we don't know for sure if the clock was changed.
     * Decide whether this should be trusted and if need to sync or not.
     */
    private boolean handleBootNotHandledShutdownAndClockOk() {
        if (mTimeKeeperValues.getClockCanBeTrusted()) {
            // In paranoid mode the clock might have changed between boot and app start with
            // nothing watching it, so trust is dropped and a sync is requested; otherwise the
            // state is left as it is.
            if (mTimeKeeperValues.getCareAboutClockTampering()) {
                mTimeKeeperValues.setClockCanBeTrusted(false);
                mTimeKeeperValues.setSyncNeeded(true);
                if (DEBUG){
                    Log.d(TAG, "Clock might have been tampered with between device boot and app start. "
                       + "Since boot code didn't run we can't trust the clock. (Paranoid mode enabled)");
                }
            } else {
                /* If the clock is changed we can't possibly know since it's not being monitored.
                 * Treat it the same as if it was changed when not running.
                 * Leave clockCanBeTrusted = true.*/
                if (DEBUG){
                    Log.d(TAG, "App started when boot code or app start code has not run."
                            + " We don't care about clock tampering and treat this as a reboot.");
                    Log.d(TAG, "App start handled - everything looks fine");
                }
            }
        }
        
        // Always true: this handler is the fallback that closes the chain.
        return true;
    }
    
    private boolean handleClockNotTrusted() {
        boolean decided = false;
        
        if (!mTimeKeeperValues.getClockCanBeTrusted()) {
            if (DEBUG) {
                Log.d(TAG, "The clock can't be trusted.");
            }
            
            decided = true;
        }
        
        return decided;
    }
    
    /**
     * Detect if the clock has gone backwards. 
     * Update variables, flag the clock as untrustworthy and prepare to sync.
     */
    private boolean handleClockHasGoneBackwards() {
        // The clock counts as having gone backwards when the deduced server UTC for the current
        // elapsedRealtime is below the saved minimum allowed server time.
        boolean onWrong = mClockCalculator.deduceServerUTCTime(SystemClock.elapsedRealtime()) < mTimeKeeperValues.getMinimumAllowedServerUtcTime();
        
        if (onWrong) {
            if (DEBUG){
                Log.d(TAG, "Clock has gone backwards so we can't trust it");
            }
            // Chooses the diff so that deduceServerUTCTime(now) equals the minimum: an elapsed
            // time of 10,000 and a minimum of 1,000,000,000 give a diff of -999,990,000, and
            // 10,000 - (-999,990,000) = 1,000,000,000. The calculator and the saved copy are both
            // updated so they stay equal.
            long newUtcDiff = SystemClock.elapsedRealtime() - mTimeKeeperValues.getMinimumAllowedServerUtcTime();
            mClockCalculator.updateVariables(newUtcDiff);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(newUtcDiff);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
        }
        
        return onWrong;
    }
    
    /**
     * Update variables for time deduction in the clock calculator.
     */
    private void updateClockCalculatorAfterBoot() {
        if (DEBUG) {
            Log.d(TAG, "Updating clock variables after reboot");
        }
        
        mClockCalculator.updateVariablesAfterReboot(SystemClock.elapsedRealtime(), 
                                                    System.currentTimeMillis(),
                                                    mTimeKeeperValues.getLastKnownUtcUptime(), 
                                                    mTimeKeeperValues.getLastKnownElapsedRealtime(), 
                                                    mTimeKeeperValues.getElapsedRealtimeDiffUtc());
        
        // Saves the recomputed diff so TimeKeeperValues matches the calculator.
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(mClockCalculator.getServerUtcTimeDiff());
    }
    
    /**
     * Detect when the boot code or app start code has already run.
     */
    private boolean handleBootAlreadyHandled() {
        boolean decided = false;
        
        // Counts as already handled when the boot flag is set and no shutdown handling was
        // recorded after it.
        if (mTimeKeeperValues.getBootHandled() && !mTimeKeeperValues.getShutdownHandled()) {
            if (DEBUG) {
                Log.d(TAG, "Boot code or app start code has already run.");
            }
            decided = true;
        }
        
        return decided;
    }


    /**
     * Detect when the flags are in an inconsistent state.
     */
    private boolean handleInconsistentFlags() {
        boolean decided = false;
        
        // Inconsistent flags can't be reasoned about, so the clock is distrusted and a sync is
        // requested; this also turns the !trusted && !syncNeeded combination back into a
        // consistent one.
        if (flagsAreInconsistent()) {
            decided = true;
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
        }
        
        return decided;
    }

    public boolean flagsAreInconsistent() {
        boolean inconsistent = false;
        // Both flags set, or an untrusted clock with no sync pending, count as inconsistent; every
        // other combination passes.
        if (mTimeKeeperValues.getBootHandled() && mTimeKeeperValues.getShutdownHandled()) {
            inconsistent = true;
            if (DEBUG) {
                Log.d(TAG, "Inconsistent flags: bootHandled && shutdownHandled");
            }
        } else if (!mTimeKeeperValues.getClockCanBeTrusted() && !mTimeKeeperValues.getSyncNeeded()) {
            inconsistent = true;
            if (DEBUG) {
                Log.d(TAG, "Inconsistent flags: !clockCanBeTrusted && !syncNeeded");
            }
        }
        return inconsistent;
    }
    
    public boolean hasHandledBoot() {
        boolean bootHandled = mTimeKeeperValues.getBootHandled() && !mTimeKeeperValues.getShutdownHandled();
        // elapsedRealtime counts from device boot, so a current value below the last stored one
        // means the device has rebooted since; for example, last known 500,000 and now 30,000
        // gives false even with the boot flag set.
        boolean rebootedSinceLastKnown = SystemClock.elapsedRealtime() < mTimeKeeperValues.getLastKnownElapsedRealtime();
        return bootHandled && !rebootedSinceLastKnown;
    }
}
