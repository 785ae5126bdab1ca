package se.cytatia.bim.domain.model;

/**
 * A prepared payment (pw56, pe72). The server's payment id is the transaction id under which the
 * tickets are fetched later.
 */
public class PreparePayment {

	private boolean registered;
	private String transactionId;
	private String url;

	public boolean isRegistered() {
		return registered;
	}

	public void setIsRegistered(boolean registered) {
		this.registered = registered;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setPaymentId(String paymentId) {
		this.transactionId = paymentId;
	}

	/** @return the payment page to open for a new card */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
