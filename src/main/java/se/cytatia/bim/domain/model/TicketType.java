package se.cytatia.bim.domain.model;

import java.io.Serializable;

/** A ticket type offered for purchase, with the number of tickets of it that the user picked. */
public class TicketType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String shortDescription;
	private double price;
	private double vat;
	private int iconId;
	private int numberOfTickets;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getVat() {
		return vat;
	}

	public void setVat(double vat) {
		this.vat = vat;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public int getNumberOfTickets() {
		return numberOfTickets;
	}

	public void reservTicketForPurchase() {
		numberOfTickets++;
	}

	public void removeReservedTicket() {
		if (numberOfTickets > 0) {
			numberOfTickets--;
		}
	}

	/** @return the price of all picked tickets of this type */
	public double getTotalPrice() {
		return price * numberOfTickets;
	}
}
