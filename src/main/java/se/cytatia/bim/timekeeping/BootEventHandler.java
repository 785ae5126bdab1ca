/*
 * Handles the device boot event: it re-derives the diff between elapsedRealtime and server UTC
 * from the values saved before power-off, then decides whether the clock can still be trusted and
 * whether a sync is needed, writing the results to TimeKeeperValues. init must be called with the
 * shared ClockCalculator and TimeKeeperValues before handleBoot, because both fields start out
 * null. If bootHandled is already set, handleBoot returns and changes nothing. Otherwise the
 * checks run in order until one decides, and then the boot flags are written.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

public class BootEventHandler {

    private static final String TAG = "BootEventHandler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    
	private ClockCalculator mClockCalculator;
	private TimeKeeperValues mTimeKeeperValues;

	public void init(ClockCalculator clockCalculator,
			TimeKeeperValues timeKeeperValues) {
		mClockCalculator = clockCalculator;
		mTimeKeeperValues = timeKeeperValues;
	}

	public void handleBoot() {
	    if (DEBUG) {
            Log.d(TAG, "------ Handling boot ------" + 
                    "\nbootHandled: " + mTimeKeeperValues.getBootHandled() + 
                    "\nshutdownHandled: " + mTimeKeeperValues.getShutdownHandled() +
                    "\nsyncNeeded: " + mTimeKeeperValues.getSyncNeeded() + 
                    "\nclockCanBeTrusted: " + mTimeKeeperValues.getClockCanBeTrusted());
        }
        boolean decided = false;
        
        // A set bootHandled flag ends boot handling here, with no state changed.
        if (mTimeKeeperValues.getBootHandled()) {
            decided = true;
            if (DEBUG) {
                Log.d(TAG, "The app was started before boot event was run so we should just stop here.");
                Log.d(TAG, "----- Boot handling done ----");
            }
        } else {
            mClockCalculator.updateVariablesAfterReboot(SystemClock.elapsedRealtime(), 
                                                        System.currentTimeMillis(),
                                                        mTimeKeeperValues.getLastKnownUtcUptime(), 
                                                        mTimeKeeperValues.getLastKnownElapsedRealtime(), 
                                                        mTimeKeeperValues.getElapsedRealtimeDiffUtc());
            // Saves the recomputed diff so the stored copy matches the calculator.
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(mClockCalculator.getServerUtcTimeDiff());
            
            // Each later check runs only when no earlier one has decided: first whether the clock
            // was untrusted before power-off, then whether shutdown code never ran, then the
            // backwards check, which always decides.
            decided |= checkWasClockCanNotBeTrusted();
            decided |= (!decided && handleShutdownCodeNotRun());
            decided |= (!decided && handleClockWentBackwards());
            
            if (!decided && DEBUG) {
                Log.w(TAG, "Reached end of handleBoot() without a decision being reached");
            }
            
            setBootCodeFinished();
            
            if (DEBUG) {
                Log.d(TAG, "----- Boot handling done ----");
            }
        }
	}
    
    private boolean handleClockWentBackwards() {
        // A decision is reached whether or not the clock went backwards
        boolean decided = true;
        
        if (mClockCalculator.deduceServerUTCTime(SystemClock.elapsedRealtime()) < mTimeKeeperValues.getMinimumAllowedServerUtcTime()) {
            if (DEBUG) {
                Log.d(TAG, "Clock can't be trusted at end of boot handling.");
            }
            // Same clamp as at app start: the diff is chosen so the deduced server time now equals
            // the minimum allowed, and it is copied into TimeKeeperValues.
            long newUtcDiff = SystemClock.elapsedRealtime() - mTimeKeeperValues.getMinimumAllowedServerUtcTime();
            mClockCalculator.updateVariables(newUtcDiff);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(newUtcDiff);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
        } else if (DEBUG) {
            Log.d(TAG, "Boot handled - everything looks fine");
        }
        
        return decided;
    }
    
    private boolean handleShutdownCodeNotRun() {
        boolean decided = false;
        
        // Without recorded shutdown handling, the values from before power-off are not relied on:
        // trust is dropped and a sync is requested.
        if (!mTimeKeeperValues.getShutdownHandled()) {
            decided = true;
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
            if (DEBUG) {
                Log.d(TAG, "Shutdown code never ran, cant trust clock and sync is needed.");
            }
        }
        
        return decided;
    }
	
	private boolean checkWasClockCanNotBeTrusted() {
	    boolean decided = false;
	    
	    if (!mTimeKeeperValues.getClockCanBeTrusted()) {
            mTimeKeeperValues.setSyncNeeded(true);
            decided = true;
            if (DEBUG) {
                Log.d(TAG, "Clock couldn't be trusted before the device lost power so we need to sync");
            }
        }
	    
	    return decided;
	}
	
	/**
	 * Runs on every path that did the reboot handling. It leaves bootHandled set and
	 * shutdownHandled cleared, so a later app start takes its boot-already-handled path, and the
	 * stored elapsedRealtime lets hasHandledBoot detect the next reboot.
	 */
	private void setBootCodeFinished() {
	    mTimeKeeperValues.setShutdownHandled(false);
        mTimeKeeperValues.setBootHandled();
        mTimeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
        if (DEBUG) {
            Log.d(TAG, "Setting sync needed in case we've incorrectly dealt with reboot");
        }
        mTimeKeeperValues.setSyncNeeded(true);
	}
}
