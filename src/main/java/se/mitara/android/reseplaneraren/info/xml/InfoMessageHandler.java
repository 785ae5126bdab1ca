/*
 * Builds an InfoResult from SAX events. The Messages element creates the result. Each InfoMessage
 * inside it starts a message, whose Text, Urgent and CaseNo end tags copy the buffered characters
 * into it. The InfoMessage end tag appends the message to the list.
 */
package se.mitara.android.reseplaneraren.info.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the infomessage.asp answer:
 * Result/Messages/InfoMessage/{Text, Urgent, CaseNo}.
 */
public class InfoMessageHandler extends DefaultHandler {
    private InfoResult result;
    private InfoMessage message;
    private StringBuilder text = new StringBuilder();

    /** Null until a Messages element has been read. */
    public InfoResult getResult() {
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The buffer restarts at every start tag, so an element's value is only the text after the
        // last start tag inside it.
        text = new StringBuilder();
        if ("Messages".equals(qName)) {
            result = new InfoResult();
            result.messages = new InfoMessages();
        } else if ("InfoMessage".equals(qName) && result != null) {
            message = new InfoMessage();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (message == null) {
            return;
        }
        if ("Text".equals(qName)) {
            message.text = text.toString();
        } else if ("Urgent".equals(qName)) {
            message.urgent = text.toString();
        } else if ("CaseNo".equals(qName)) {
            message.caseNo = text.toString();
        } else if ("InfoMessage".equals(qName)) {
            result.messages.getMessages().add(message);
            message = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
