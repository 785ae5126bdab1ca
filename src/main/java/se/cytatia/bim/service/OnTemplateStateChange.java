package se.cytatia.bim.service;

import se.cytatia.bim.domain.model.TicketPattern;

/**
 * Subscribers of TemplateHandler, handed the pattern in force, or null when no valid pattern is
 * stored.
 */
public interface OnTemplateStateChange {

	void OnTemplateStateChanged(TicketPattern pattern);
}
