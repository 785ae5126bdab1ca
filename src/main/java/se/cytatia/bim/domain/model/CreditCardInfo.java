/*
 * Holds the stored details of one payment card as strings plus an active flag, and offers a null
 * check over the fields needed to use the card. Being Serializable, instances can be written out
 * whole, and every field is a String or boolean, so nothing more is needed for that.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

public class CreditCardInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String panHash;
	private String creditCardMaskedNumber;
	private String creditCardType;
	private String creditCardValidDate;
	private String transactionId;
	private String panHashCreateDate;
	/**
	 * Defaults to false, so a new instance is inactive until setActive(true) is called.
	 */
	private boolean active;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPanHashCreateDate() {
		return panHashCreateDate;
	}

	public void setPanHashCreateDate(String panHashCreateDate) {
		this.panHashCreateDate = panHashCreateDate;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getPanHash() {
		return panHash;
	}

	public void setPanHash(String panHash) {
		this.panHash = panHash;
	}

	public String getCreditCardMaskedNumber() {
		return creditCardMaskedNumber;
	}

	public void setCreditCardMaskedNumber(String creditCardMaskedNumber) {
		this.creditCardMaskedNumber = creditCardMaskedNumber;
	}

	public String getCreditCardType() {
		return creditCardType;
	}

	public void setCreditCardType(String creditCardType) {
		this.creditCardType = creditCardType;
	}

	public String getCreditCardValidDate() {
		return creditCardValidDate;
	}

	public void setCreditCardValidDate(String creditCardValidDate) {
		this.creditCardValidDate = creditCardValidDate;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns true only when panHash, creditCardMaskedNumber, creditCardType and
	 * creditCardValidDate are all non-null; empty strings pass, and name, transactionId,
	 * panHashCreateDate and active are not looked at.
	 */
	public boolean isSanityCheckOk() {
		if (panHash == null || creditCardMaskedNumber == null || creditCardType == null || creditCardValidDate == null) {
			return false;
		} else {
			return true;
		}
	}
}
