/*
 * Pairs a Swish payment request token with its transaction id; both are final and fixed by the
 * constructor, with no null check.
 */
package se.cytatia.bim.domain.model;

public class SwishPayment {

	private final String paymentRequestToken;
	private final String transactionId;

	public SwishPayment(String paymentRequestToken, String transactionId) {
		super();
		this.paymentRequestToken = paymentRequestToken;
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getPaymentRequestToken() {
		return paymentRequestToken;
	}

}
