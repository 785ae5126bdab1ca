package se.cytatia.bim.timekeeping;

/**
 * Sends a clock sync request again after a delay, for ClockSyncScheduler's retries.
 */
public interface ClockSyncRequestDelayer {

    void doSyncAfterDelay(int id, long delayMillis);

    void cancelFutureRequests();
}
