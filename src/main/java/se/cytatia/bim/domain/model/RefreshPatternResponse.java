package se.cytatia.bim.domain.model;

import java.util.ArrayList;

/** The ar17 answer: new ticket patterns for a ticket. */
public class RefreshPatternResponse {
	public String ticketId;
	public ArrayList<TicketPattern> templateList;
	public long justActivatedIndicationSecs;
}
