package se.cytatia.bim.ticket;

/**
 * Callbacks from TicketValidTimerView when the countdown has run out.
 */
public interface OnBimTimer {

    /** The valid time has run out. */
    void onElapsedTime();

    /** The time to go on animating the pattern after expiry has run out too. */
    void onElapsedAnimationTime();
}
