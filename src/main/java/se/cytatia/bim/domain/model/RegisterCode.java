package se.cytatia.bim.domain.model;

/** The qp87 answer: the title and text of the dialog that confirms the activation. */
public class RegisterCode {

	private final String message;
	private final String detailedMessage;

	public RegisterCode(String message, String detailedMessage) {
		this.message = message;
		this.detailedMessage = detailedMessage;
	}

	public String getMessage() {
		return message;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}
}
