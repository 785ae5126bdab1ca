/*
 * Builds a SubscriptionsResponse from the subscription pages' XML as a SAX parser feeds it events.
 * startElement clears the text buffer and opens a new response at Result or a new SubscriptionInfo
 * at Subscription, characters fills the buffer, and endElement stores the buffer into whichever
 * object is open. While a subscription is open its fields go to it, and closing it moves it into
 * the response's list. Result must come before any other handled element, since the other branches
 * write into the response.
 */
package se.mitara.android.reseplaneraren.push.data;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import se.mitara.android.reseplaneraren.push.SubscriptionInfo;

/**
 * SAX handler for the subscription pages: Result/{Code, Message,
 * Subscriptions/Subscription/{Seq, From, To, StartTime, EndTime, Days, TrafficMeans, SelPointFr,
 * SelPointTo}}.
 */
public class SubscriptionsParser extends DefaultHandler {
    /**
     * Null until Result starts; a second Result would replace it and drop what was read before.
     */
    private SubscriptionsResponse response;
    /**
     * The subscription being read, or null between subscriptions; endElement uses it to tell
     * response fields from subscription fields.
     */
    private SubscriptionInfo info;
    private StringBuilder text = new StringBuilder();

    /** Null until the Result element has been read. */
    public SubscriptionsResponse getResponse() {
        return response;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Reset at each start tag, so at an end tag the buffer holds only the text since the last
        // start, which for a leaf element is its content.
        text = new StringBuilder();
        if ("Result".equals(qName)) {
            response = new SubscriptionsResponse();
        } else if ("Subscription".equals(qName)) {
            info = new SubscriptionInfo();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString();
        // Code and Message count only outside a Subscription; inside one, elements of those names
        // fall through unhandled.
        if (info == null) {
            if ("Code".equals(qName)) {
                // Surrounding whitespace is trimmed first; a non-numeric value throws
                // NumberFormatException out of the parse.
                response.errorCode = Integer.parseInt(value.trim());
            } else if ("Message".equals(qName)) {
                response.errorMessage = value;
            }
        } else if ("Subscription".equals(qName)) {
            response.subscriptions.add(info);
            info = null;
        } else if ("Seq".equals(qName)) {
            info.seq = Integer.parseInt(value.trim());
        } else if ("From".equals(qName)) {
            info.from = value;
        } else if ("To".equals(qName)) {
            info.to = value;
        } else if ("StartTime".equals(qName)) {
            info.startTime = value;
        } else if ("EndTime".equals(qName)) {
            info.endTime = value;
        } else if ("Days".equals(qName)) {
            info.days = Integer.parseInt(value.trim());
        } else if ("TrafficMeans".equals(qName)) {
            info.trafficMeansSum = Integer.parseInt(value.trim());
        } else if ("SelPointFr".equals(qName)) {
            info.selpointfr = value;
        } else if ("SelPointTo".equals(qName)) {
            info.selpointto = value;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
