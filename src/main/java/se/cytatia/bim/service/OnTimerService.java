package se.cytatia.bim.service;

/**
 * Receives the second ticks of TimeTicker.
 */
public interface OnTimerService {

    void onSecondTick(long timestampUTC);
}
