/*
 * Collects the reply code, message and departure lines from a SOAP reply as SAX events arrive. A
 * stack of open element names lets each end tag see its parent: startElement pushes the name and
 * opens a Line when it starts directly under Lines, and endElement pops the name, stores the
 * trimmed text according to the parent and moves a finished Line into lines. The text buffer is
 * cleared at every start and end tag, so each leaf element gets only its own text.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * SAX handler for the departures (or arrivals) at one stop:
 * Envelope/Body/GetDepartureArrivalResponse/GetDepartureArrivalResult/{Code, Message,
 * Lines/Line/{Name, No, JourneyDateTime, LineTypeId, LineTypeName, Towards, StopPoint}}.
 * A field is taken only under its parent element; the lines keep the server's order.
 */
public class DepartureHandler extends BaseSoapHandler {

	public String code;
	public String message;
	public ArrayList<Line> lines = new ArrayList<Line>();

	/**
	 * Names of the open elements, outermost first; after a pop the top is the parent of the
	 * element just closed.
	 */
	private Stack<String> path = new Stack<String>();
	private StringBuilder text = new StringBuilder();
	private Line line;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// pickByApiLevel chooses which of the two name forms serves as the element name.
		String tagName = TravelUtils.pickByApiLevel(qName, localName);
		if ("Line".equals(tagName) && "Lines".equals(parent())) {
			line = new Line();
		}
		path.push(tagName);
		text = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tagName = path.pop();
		String value = text.toString().trim();
		String parent = parent();
		// After Code's pop the stack holds the envelope, Body, response and result elements, size
		// 4 with the envelope at the bottom; Code or Message at any other depth is ignored.
		if ("GetDepartureArrivalResult".equals(parent) && path.size() == 4 && envelopeTag.equals(path.get(0))) {
			if ("Code".equals(tagName)) {
				code = value;
			} else if ("Message".equals(tagName)) {
				message = value;
			}
		} else if ("Lines".equals(parent) && "Line".equals(tagName) && line != null) {
			lines.add(line);
			line = null;
		} else if ("Line".equals(parent) && line != null) {
			if ("Name".equals(tagName)) {
				line.name = value;
			} else if ("No".equals(tagName)) {
				line.no = value;
			} else if ("JourneyDateTime".equals(tagName)) {
				line.journeyDateTime = value;
			} else if ("LineTypeId".equals(tagName)) {
				// A non-numeric or empty value throws NumberFormatException out of the parse.
				line.lineTypeId = Integer.parseInt(value);
			} else if ("LineTypeName".equals(tagName)) {
				line.lineTypeName = value;
			} else if ("Towards".equals(tagName)) {
				line.towards = value;
			} else if ("StopPoint".equals(tagName)) {
				line.setStopPoint(value);
			}
		}
		// Cleared here as well, so the text after a child's end tag does not mix into the parent's
		// value.
		text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	private String parent() {
		// An empty string at the root, which matches none of the parent checks.
		return path.isEmpty() ? "" : path.peek();
	}
}
