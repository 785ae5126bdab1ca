package se.cytatia.bim.service;

/**
 * Subscribers of TicketHandler, called on the main thread when tickets change state.
 */
public interface OnTicketStateChange {

	void OnTicketStateChanged();
}
