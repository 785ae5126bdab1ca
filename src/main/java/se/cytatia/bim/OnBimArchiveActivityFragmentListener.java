package se.cytatia.bim;

import se.cytatia.bim.domain.model.Ticket;

/**
 * Callbacks from the ticket list fragments to the ticket archive activity.
 */
public interface OnBimArchiveActivityFragmentListener extends OnBimActivityFragmentListener {

    /**
     * Opens the active tickets at the given position (999666 means the first page).
     */
    void onStartTicket(int pos, boolean justActivated);

    /**
     * The ticket could not be activated for want of a valid pattern: refresh the patterns and try
     * again.
     */
    void onStartTicketNoValidPattern(int pos, Ticket ticket);

    /**
     * Opens the used ticket at the given position of the used list.
     */
    void onStartConsumedTicket(int pos);
}
