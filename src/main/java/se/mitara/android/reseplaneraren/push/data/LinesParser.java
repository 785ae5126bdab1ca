/*
 * Turns SAX events into a LinesResponse. Result creates the response. Code and Message outside a
 * Line set its error fields. Each Line collects its child values until its end tag appends it to
 * response.lines.
 */
package se.mitara.android.reseplaneraren.push.data;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the pages of one subscription: Result/{Code, Message,
 * Lines/Line/{Id, Name, From, To, DepTime}}.
 */
public class LinesParser extends DefaultHandler {
    private LinesResponse response;
    private LineItem line;
    private StringBuilder text = new StringBuilder();

    /** Null until the Result element has been read. */
    public LinesResponse getResponse() {
        return response;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The buffer resets at each start tag, so each leaf element reads only its own text.
        text = new StringBuilder();
        if ("Result".equals(qName)) {
            response = new LinesResponse();
        } else if ("Line".equals(qName)) {
            line = new LineItem();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString();
        // While no Line is open, only Code and Message are used, so a Code or Message inside a
        // Line never reaches the response fields.
        if (line == null) {
            if ("Code".equals(qName)) {
                // The code is trimmed before parsing, and a non-numeric code throws
                // NumberFormatException out of the parse.
                response.errorCode = Integer.parseInt(value.trim());
            } else if ("Message".equals(qName)) {
                response.errorMessage = value;
            }
        } else if ("Line".equals(qName)) {
            response.lines.add(line);
            line = null;
        } else if ("Id".equals(qName)) {
            line.id = value;
        } else if ("Name".equals(qName)) {
            // Name, From, To and DepTime outside any Line are ignored.
            line.name = value;
        } else if ("From".equals(qName)) {
            line.from = value;
        } else if ("To".equals(qName)) {
            line.to = value;
        } else if ("DepTime".equals(qName)) {
            line.depTime = value;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
