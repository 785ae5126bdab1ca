/*
 * Carries a clock-synchronisation reply as three long values with plain getters and setters;
 * nothing is computed or checked, and each field reads 0 until set.
 */
package se.cytatia.bim.domain.model;

public class ClockSynchResponse {
    /**
     * Fields have package access, so code in this package can read and write them without going
     * through the accessors.
     */
    long currentDateTimeLocal;

    long currentDateTimeUTC;
    long minAcceptableClockSyncRequestTimeMs;

    public long getCurrentDateTimeLocal() {
        return currentDateTimeLocal;
    }

    public void setCurrentDateTimeLocal(long currentDateTimeLocal) {
        this.currentDateTimeLocal = currentDateTimeLocal;
    }

    public long getCurrentDateTimeUTC() {
        return currentDateTimeUTC;
    }

    public void setCurrentDateTimeUTC(long currentDateTimeUTC) {
        this.currentDateTimeUTC = currentDateTimeUTC;
    }

    public long getMinAcceptableClockSyncRequestTimeMs() {
        return minAcceptableClockSyncRequestTimeMs;
    }

    public void setMinAcceptableClockSyncRequestTimeMs(long minAcceptableClockSyncRequestTimeMs) {
        this.minAcceptableClockSyncRequestTimeMs = minAcceptableClockSyncRequestTimeMs;
    }
}
