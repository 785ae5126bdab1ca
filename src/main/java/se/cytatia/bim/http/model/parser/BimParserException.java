package se.cytatia.bim.http.model.parser;

/** An answer from the ticket server that doesn't hold what its parser reads. */
public class BimParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public BimParserException(String message) {
        super(message);
    }
}
