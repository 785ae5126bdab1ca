/*
 * Collects the outcome of a payment: status text, title, body, transaction id, a Swish flag, and
 * the tickets and ticket patterns that come with it. Tickets and patterns are appended one at a
 * time through addTicket and addTempalte.
 */
package se.cytatia.bim.domain.model;

import java.util.ArrayList;

public class PaymentStatus {

	private String status;
	private String title;
	private String boody;
	private String transactionId;
	private boolean isSwish;

	/**
	 * Both lists are created with the object, so their getters never return null; the getters hand
	 * out these same lists, so a caller's changes land here.
	 */
	private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
	private ArrayList<TicketPattern> templateList = new ArrayList<TicketPattern>();

	/**
	 * Starts at 0 and keeps whatever value is set, with no range check.
	 */
	private int justActivatedIndicationSecs = 0;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBoody() {
		return boody;
	}

	public void setBoody(String boody) {
		this.boody = boody;
	}

	public void setIsSwish(boolean isSwish) {
		this.isSwish = isSwish;
	}

	public boolean isSwish() {
		return isSwish;
	}

	public void addTicket(Ticket t) {
		ticketList.add(t);
	}

	public ArrayList<Ticket> getTicketList() {
		return ticketList;
	}

	public void addTempalte(TicketPattern tp) {
		templateList.add(tp);
	}

	public ArrayList<TicketPattern> getTemplateList() {
		return templateList;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

    public int getJustActivatedIndicationSecs() {
        return justActivatedIndicationSecs;
    }

    public void setJustActivatedIndicationSecs(int justActivatedIndicationSecs) {
        this.justActivatedIndicationSecs = justActivatedIndicationSecs;
    }

	
}
