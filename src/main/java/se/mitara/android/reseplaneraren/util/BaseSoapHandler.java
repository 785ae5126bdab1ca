package se.mitara.android.reseplaneraren.util;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the handlers of the server's SOAP-style answers. The tags are compared as the qualified
 * names that the server sends, so the envelope and body carry the "soap:" prefix.
 */
public abstract class BaseSoapHandler extends DefaultHandler {
	protected String envelopeTag = "soap:Envelope";
	protected String bodyTag = "soap:Body";

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
}
