/*
 * Parses a SOAP nearest-stop-area response with SAX into a NearestStopsResult, which
 * getNearestStops returns once parsing is done. startDocument must run first, because it creates
 * both the result and the element stack. Each startElement pushes exactly one integer code, so the
 * stack depth always equals the current nesting depth. endElement pops that code and, for known
 * field codes, stores the text gathered by characters. A code is given only when the tag name and
 * every code beneath it match the expected path from the envelope, so the same tag anywhere else
 * gets 999 and its text is dropped.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.Stack;

import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * SAX handler that turns a SOAP GetNearestStopArea response into a NearestStopsResult. Field values are
 * captured only when the element's whole path from the envelope matches, so same-named tags
 * elsewhere in the document are ignored.
 */
public class StopsHandler extends BaseSoapHandler
{
	/**
	 * One code per open element, outermost at the bottom: 0 envelope, 1 body, 2 response, 3
	 * result, 4 Code, 5 Message, 6 stop list, 7 one stop, 8 to 12 the stop fields, and 999 for
	 * anything off the path.
	 */
	public Stack<Integer> elementStack; 

	/**
	 * Created when the result element starts and given a list when NearestStopAreas starts;
	 * endElement writes none of the parsed values into it.
	 */
	private NearestStopAreaResult resultHolder;
	private NearestStopsResult nearestStops;
	/**
	 * The stop being filled. It is replaced at each NearestStopArea start and added to
	 * nearestStops at its end, so codes 8 to 12 always write to the innermost open stop.
	 */
	private NearestStopArea currentStop;	
	/**
	 * Reset on every startElement, so when an element closes it holds only the text that followed
	 * the last element to start. Its content is therefore meaningful only for leaf elements.
	 */
	StringBuilder textBuffer;

	public NearestStopsResult getNearestStops()
	{
		return nearestStops;
	}

	@Override
	public void startDocument()
	{
		nearestStops = new NearestStopsResult();
		elementStack = new Stack<Integer>();
	}

    @Override
    public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, org.xml.sax.Attributes attributes)
    {
    	// Every tag check below compares against this single name.
    	String tagName = TravelUtils.pickByApiLevel(qName, localName);
    	
    	int elementStackSize = elementStack.size();
    	
    	textBuffer = new StringBuilder();
    	
    	// Each branch checks both the depth and every code below it. For example, Id is accepted
    	// only over the stack [0, 1, 2, 3, 6, 7]; an Id anywhere else falls through to 999.
    	if (envelopeTag.equals(tagName) && elementStackSize == 0)
    		// Found the envelope node 
    		elementStack.push(0);
    	else if (bodyTag.equals(tagName) && elementStackSize == 1 && elementStack.get(0) == 0)
    		// Found the body node inside the envelope node
    		elementStack.push(1);
    	else if ("GetNearestStopAreaResponse".equals(tagName) && elementStackSize == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
    		// Inside the GetNearestStopAreaResponse node
    		elementStack.push(2);
        else if ("GetNearestStopAreaResult".equals(tagName) && elementStackSize == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Inside the GetNearestStopAreaResult node
        	resultHolder = new NearestStopAreaResult();
    		elementStack.push(3);
        // Fields in the GetNearestStopAreaResult node
        } else if ("Code".equals(tagName) && elementStackSize == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter Code field
    		elementStack.push(4);
        } else if ("Message".equals(tagName) && elementStackSize == 4 &&    elementStack.get(3) == 3 &&    elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter Message field
    		elementStack.push(5);
        } else if ("NearestStopAreas".equals(tagName) && elementStackSize == 4 &&    elementStack.get(3) == 3 &&    elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter NearestStopAreas field
        	resultHolder.nearestStopAreas = new NearestStopsResult();
    		elementStack.push(6);
        }
        else if ("NearestStopArea".equals(tagName) && elementStackSize == 5 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter NearestStopArea field
        	currentStop = new NearestStopArea();
    		elementStack.push(7);
        } else if ("Id".equals(tagName) && elementStackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter Id field
    		elementStack.push(8);
        } else if ("Name".equals(tagName) && elementStackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter Name field
    		elementStack.push(9);
        } else if ("X".equals(tagName) && elementStackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter X field
    		elementStack.push(10);
        } else if ("Y".equals(tagName) && elementStackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter Y field
    		elementStack.push(11);
        } else if ("Distance".equals(tagName) && elementStackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
        	// Enter Distance field
    		elementStack.push(12);
        } else
        	// Unknown element found
        	elementStack.push(999);
    }

    @Override
    public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName)
    {
    		String str = textBuffer.toString();
    		// Every end tag pops, including those with code 999, which keeps the stack in step
    		// with the nesting.
    		int node = elementStack.pop();
    		
            switch (node)
            {
                // Code and Message go straight onto the returned result; an empty element stores
                // an empty string.
                case 4:
                	// Code field
                    nearestStops.code = str;
                    break;
                case 5:
                    // Message field
                	nearestStops.message = str;
                    break;
                // The stop is added only when its element closes, after its field elements have
                // set their values.
                case 7:
                    // NearestStopArea field
                	nearestStops.addStop(currentStop);
                    break;
                case 8:
                    // Id field
                	currentStop.id = str;
                    break;
                case 9:
                    // Name field
                	currentStop.name = str;
                    break;
                case 10:
                    // X field
                	currentStop.x = str;
                    break;
                case 11:
                    // Y field
                	currentStop.y = str;
                    break;
                case 12:
                    // Distance field
                	currentStop.distance = Integer.parseInt(str);
                    break;
            }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
    	// SAX may split one text node across several calls, so each chunk is appended rather than
    	// assigned.
    	textBuffer.append(ch, start, length);
    }

}
