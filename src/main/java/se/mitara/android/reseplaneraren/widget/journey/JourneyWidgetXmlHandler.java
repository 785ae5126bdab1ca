/*
 * SAX handler that turns a GetJourneyWidget SOAP response into one JourneyWidgetData. startElement
 * pushes one state number per opened element, chosen from the element's name and the states of its
 * ancestors. endElement pops that number and stores the text gathered by characters into the
 * matching field. The stack therefore mirrors the element path, and data is read only from
 * elements at their exact expected position. startDocument must run first because it creates the
 * stack, and getResult stays null until a GetJourneyWidgetResult element has been opened.
 */
package se.mitara.android.reseplaneraren.widget.journey;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

public class JourneyWidgetXmlHandler extends BaseSoapHandler {

    /**
     * Holds one entry per open element: 0 to 17 for recognised positions and 999 for anything
     * else.
     */
    public Stack<Integer> stateStack;
    private JourneyWidgetData result;
    /**
     * Text of the element being read. A new buffer replaces it at every start tag, so each leaf
     * sees only its own content.
     */
    StringBuilder text;

    public JourneyWidgetData getResult() {
        return result;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new stack per document lets the same handler be reused for another parse.
        stateStack = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes atts) {
        // The name compared below comes from TravelUtils.pickByApiLevel, which chooses between the
        // qualified name and localName.
        localName = TravelUtils.pickByApiLevel(name, localName);
        // The stack size equals the nesting depth of the element being opened: the envelope is at
        // 0, Body at 1, and the result's fields at 4.
        int state = stateStack.size();
        text = new StringBuilder();
        if (envelopeTag.equals(localName) && state == 0) {
            stateStack.push(0);
        } else if (bodyTag.equals(localName) && state == 1
                && stateStack.get(state - 1) == 0) {
            stateStack.push(1);
        } else if ("GetJourneyWidgetResponse".equals(localName) && state == 2
                && stateStack.get(state - 1) == 1
                && stateStack.get(state - 2) == 0) {
            stateStack.push(2);
        } else if ("GetJourneyWidgetResult".equals(localName) && state == 3
                && stateStack.get(state - 1) == 2
                && stateStack.get(state - 2) == 1
                && stateStack.get(state - 3) == 0) {
            // The result object is created only here, so every field state below, which requires
            // state 3 beneath it on the stack, has an object to write to.
            result = new JourneyWidgetData();
            stateStack.push(3);
        } else if ("Code".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            // Example: Envelope, Body, GetJourneyWidgetResponse, GetJourneyWidgetResult and Code
            // leave the stack as [0, 1, 2, 3, 4], so endElement pops 4 and parses the text into
            // code.
            stateStack.push(4);
        } else if ("Message".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            stateStack.push(5);
        } else if ("ServerDateTime".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            stateStack.push(6);
        } else if ("PreviousDepDateTime".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            stateStack.push(7);
        } else if ("DepDateTime".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            stateStack.push(8);
        } else if ("NextDepDateTime".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            stateStack.push(9);
        } else if ("DepRealTime".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            stateStack.push(10);
            // realTimeInfo is created at the opening tag so its children NewDepPoint to Canceled,
            // states 11 to 14, can fill it in.
            result.realTimeInfo = new RealTimeInfo();
        } else if ("NewDepPoint".equals(localName) && state == 5
                && stateStack.get(state - 1) == 10
                && stateStack.get(state - 2) == 3
                && stateStack.get(state - 3) == 2
                && stateStack.get(state - 4) == 1
                && stateStack.get(state - 5) == 0) {
            stateStack.push(11);
        } else if ("DepTimeDeviation".equals(localName) && state == 5
                && stateStack.get(state - 1) == 10
                && stateStack.get(state - 2) == 3
                && stateStack.get(state - 3) == 2
                && stateStack.get(state - 4) == 1
                && stateStack.get(state - 5) == 0) {
            stateStack.push(12);
        } else if ("DepDeviationAffect".equals(localName) && state == 5
                && stateStack.get(state - 1) == 10
                && stateStack.get(state - 2) == 3
                && stateStack.get(state - 3) == 2
                && stateStack.get(state - 4) == 1
                && stateStack.get(state - 5) == 0) {
            stateStack.push(13);
        } else if ("Canceled".equals(localName) && state == 5
                && stateStack.get(state - 1) == 10
                && stateStack.get(state - 2) == 3
                && stateStack.get(state - 3) == 2
                && stateStack.get(state - 4) == 1
                && stateStack.get(state - 5) == 0) {
            stateStack.push(14);
        } else if ("DepDeviations".equals(localName) && state == 4
                && stateStack.get(state - 1) == 3
                && stateStack.get(state - 2) == 2
                && stateStack.get(state - 3) == 1
                && stateStack.get(state - 4) == 0) {
            // Likewise, the deviation object exists before its Header and ShortText children,
            // states 16 and 17, are read.
            result.deviation = new Deviation();
            stateStack.push(15);
        } else if ("Header".equals(localName) && state == 5
                && stateStack.get(state - 1) == 15
                && stateStack.get(state - 2) == 3
                && stateStack.get(state - 3) == 2
                && stateStack.get(state - 4) == 1
                && stateStack.get(state - 5) == 0) {
            stateStack.push(16);
        } else if ("ShortText".equals(localName) && state == 5
                && stateStack.get(state - 1) == 15
                && stateStack.get(state - 2) == 3
                && stateStack.get(state - 3) == 2
                && stateStack.get(state - 4) == 1
                && stateStack.get(state - 5) == 0) {
            stateStack.push(17);
        } else { // unknown tag
            // Pushing a placeholder keeps push and pop paired for unmatched elements. Children of
            // an unmatched element also get 999, because no rule accepts 999 as a parent.
            stateStack.push(999);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        String currentText = text.toString();
        // The pop always matches the element being closed, since every start pushed exactly one
        // entry. Container states and 999 fall through to default and store nothing.
        switch (stateStack.pop()) {
            case 4:
                // Integer.parseInt throws NumberFormatException for empty or non-numeric text, and
                // the same holds for states 12 and 13.
                result.code = Integer.parseInt(currentText);
                break;
            case 5:
                result.message = currentText;
                break;
            case 6:
                result.serverDateTime = currentText;
                break;
            case 7:
                result.previousDepDateTime = currentText;
                break;
            case 8:
                result.depDateTime = currentText;
                break;
            case 9:
                result.nextDepDateTime = currentText;
                break;
            case 11:
                result.realTimeInfo.newDepPoint = currentText;
                break;
            case 12:
                result.realTimeInfo.depTimeDeviation = Integer
                        .parseInt(currentText);
                break;
            case 13:
                result.realTimeInfo.depDeviationAffect = Integer
                        .parseInt(currentText);
                break;
            case 14:
                // Boolean.parseBoolean gives true only for "true" in any letter case; anything
                // else, including empty text, becomes false.
                result.realTimeInfo.canceled = Boolean.parseBoolean(currentText);
                break;
            case 16:
                result.deviation.header = currentText;
                break;
            case 17:
                result.deviation.shortText = currentText;
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so the chunks are appended rather
        // than assigned.
        text.append(ch, start, length);
    }

}
