/*
 * Bundles the ticket types on offer with shared ticket information, the current purchase and user
 * agreement versions, customer text and whether return tickets are enabled.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TicketTypesContainer implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts null, unlike the lists in PaymentStatus, until setTicketTypeList is called; the
	 * setter stores the given list itself.
	 */
	private ArrayList<TicketType> ticketTypeList;
	/**
	 * Serializing an instance succeeds only if the TicketType and TicketInformation objects held
	 * here are Serializable too.
	 */
	private TicketInformation ticketInfo;
	/**
	 * Both agreement versions read 0 until set.
	 */
	private int purchaseAgreementVersion;
	private int userAgreementVersion;
	private String customerInformation;
	/**
	 * False until setReturnTicketEnabled(true) is called.
	 */
	private boolean returnTicketEnabled;

	public ArrayList<TicketType> getTicketTypeList() {
		return ticketTypeList;
	}

	public void setTicketTypeList(ArrayList<TicketType> ticketTypeList) {
		this.ticketTypeList = ticketTypeList;
	}

	public TicketInformation getTicketInfo() {
		return ticketInfo;
	}

	public void setTicketInfo(TicketInformation ticketInfo) {
		this.ticketInfo = ticketInfo;
	}

	public int getPurchaseAgreementVersion() {
		return purchaseAgreementVersion;
	}

	public void setPurchaseAgreementVersion(int purchaseAgreementVersion) {
		this.purchaseAgreementVersion = purchaseAgreementVersion;
	}

	public int getUserAgreementVersion() {
		return userAgreementVersion;
	}

	public void setUserAgreementVersion(int userAgreementVersion) {
		this.userAgreementVersion = userAgreementVersion;
	}

	public void setCustomerInformation(String customerInformation) {
		this.customerInformation = customerInformation;
	}

	public String getCustomerInformation() {
		return customerInformation;
	}

	public void setReturnTicketEnabled(boolean enabled) {
		this.returnTicketEnabled = enabled;
	}

	public boolean getReturnTicketEnabled() {
		return returnTicketEnabled;
	}
}
