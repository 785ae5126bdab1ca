/*
 * SAX handler that reads an integer Code and a text Message from a Result root element. A stack
 * holds one marker per open element, so endElement knows which element closes without comparing
 * names. Callers read getCode and getMessage after parsing; they stay 0 and null if the elements
 * are absent.
 */
package se.mitara.android.reseplaneraren.util.soap;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class ChangeDeviceTokenHandler extends BaseSoapHandler {
    // 1 = Result, 2 = Code inside Result, 3 = Message inside Result, 999 = any other element
    public Stack<Integer> elementStack;

    private int code;
    private String message;

    StringBuilder textBuffer;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        elementStack = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        qName = TravelUtils.pickByApiLevel(qName, localName);
        // The stack size is the depth before this element, and a Code or Message counts only at
        // depth 1 under a Result pushed at depth 0. Example: <Result><Code>0</Code></Result>
        // pushes 1 and then 2, and closing Code sets code to 0.
        int currentElement = elementStack.size();
        // Reset at each start tag, so only leaf text survives to its end tag.
        textBuffer = new StringBuilder();

        if ("Result".equals(qName)) {
            if (currentElement == 0) {
                elementStack.push(1);
            } else {
                elementStack.push(999);
            }
        } else if ("Code".equals(qName)) {
            if (currentElement == 1 && elementStack.get(0) == 1) {
                elementStack.push(2);
            } else {
                elementStack.push(999);
            }
        } else if ("Message".equals(qName)) {
            if (currentElement == 1 && elementStack.get(0) == 1) {
                elementStack.push(3);
            } else {
                elementStack.push(999);
            }
        } else {
            elementStack.push(999);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = textBuffer.toString();
        switch (elementStack.pop()) {
            case 2:
                // Non-numeric text throws NumberFormatException out of the parse.
                code = Integer.parseInt(text);
                break;
            case 3:
                message = text;
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
