/*
 * SAX handler that builds a MeansOfTransport from a reply. Code and Message text go to the result,
 * and each transport-mode element becomes a TrafficMeansEntry filled from its Id, Name and
 * DefaultChecked children. Boolean flags set at start tags tell endElement what is closing.
 * getResult is valid only after startDocument.
 */
package se.mitara.android.reseplaneraren.util.soap;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class MeansOfTransportHandler extends BaseSoapHandler {
    private boolean inCode = false;
    private boolean inMessage = false;
    private boolean inMode = false;
    private boolean inId = false;
    private boolean inName = false;
    private boolean inDefaultChecked = false;
    private TrafficMeansEntry currentMode;
    private MeansOfTransport result;
    StringBuilder textBuffer;

    /**
     * Picked once at class load: TransportMode when AppConfig.betaFeatures is set, LineType
     * otherwise.
     */
    private static final String transportTag;

    static {
        if (AppConfig.betaFeatures) {
            transportTag = "TransportMode";
        } else {
            transportTag = "LineType";
        }
    }

    public MeansOfTransport getResult() {
        return result;
    }

    @Override
    public void startDocument() {
        result = new MeansOfTransport();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        qName = TravelUtils.pickByApiLevel(qName, localName);
        // Reset at each start tag, so each end tag sees only the text of the innermost element.
        textBuffer = new StringBuilder();

        if ("Code".equals(qName)) {
            inCode = true;
        } else if ("Message".equals(qName)) {
            inMessage = true;
        } else if (transportTag.equals(qName)) {
            inMode = true;
            currentMode = new TrafficMeansEntry();
        } else if (transportTag.equals(qName)) {
            inMode = true;
            currentMode = new TrafficMeansEntry();
        } else if ("Id".equals(qName)) {
            inId = true;
        } else if ("Name".equals(qName)) {
            inName = true;
        } else if ("DefaultChecked".equals(qName)) {
            inDefaultChecked = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String str = textBuffer.toString();
        // The flags, not the closing name, decide the target, and they are checked in this order,
        // so Code and Message take priority over an open mode.
        if (inCode) {
            result.code = str;
            inCode = false;
        } else if (inMessage) {
            result.message = str;
            inMessage = false;
        } else if (inMode) {
            if (inId) {
                currentMode.id = str;
                inId = false;
            } else if (inName) {
                currentMode.name = str;
                inName = false;
            } else if (inDefaultChecked) {
                // Only the exact lower-case text true sets the flag; True or 1 read as false.
                currentMode.defaultChecked = "true".equals(str);
                inDefaultChecked = false;
            } else {
                // end of the transport mode element itself
                inMode = false;
                // Any end tag inside a mode other than the three leaves closes the entry here. For
                // example, <LineType><Id>4</Id></LineType> adds an entry with id 4 and a null
                // name.
                result.addTransportMode(currentMode);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }
}
