package se.cytatia.bim.domain.model;

import java.io.Serializable;

/** The journey that the offered ticket types are for. */
public class TicketInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String from;
	private String to;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
