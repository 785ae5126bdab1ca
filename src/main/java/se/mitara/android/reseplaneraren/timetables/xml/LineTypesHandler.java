/*
 * Builds a LineTypesResponse from a SOAP line-types reply as a SAX handler. startDocument resets
 * the state. startElement checks each tag against the codes of its ancestors and pushes a code
 * onto elementStack. characters gathers text, and endElement pops the code to store that text or
 * attach a finished object. The current LineType and Municipality live in fields between
 * callbacks, and each start tag creates its object before any of its child elements close.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class LineTypesHandler extends BaseSoapHandler {

	private LineTypesResponse response;
	private LineType lineType;
	private Municipality municipality;
	private Context context;

	/* Intermediate values */
	StringBuilder text;

	/**
	 * One code per open element, root first, so its size is the current depth; 999 marks an
	 * element outside the known paths.
	 */
	public Stack<Integer> elementStack;

	public LineTypesHandler(Context ctx) {
		context = ctx;
	}

	/**
	 * Null until startDocument has run, then filled in as parsing proceeds.
	 */
	public LineTypesResponse getResponse() {
		return response;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh stack and response for each document, so one handler can parse again; the stack
		// must exist before the first startElement.
		elementStack = new Stack<Integer>();
		response = new LineTypesResponse();
	}

	@Override
	public void startElement(String namespaceUri, String localName, String qName, Attributes attributes) {

		String tagName = TravelUtils.pickByApiLevel(qName, localName);
		int depth = elementStack.size();

		// Prepare new strings for new tag
		text = new StringBuilder();

		// Depth 0
		if (envelopeTag.equals(tagName) && (depth == 0)) {
			elementStack.push(0);
		}

		// Depth 1
		else if (bodyTag.equals(tagName) && depth == 1
				&& elementStack.get(0) == 0) {
			elementStack.push(1);
		}

		// Depth 2
		else if ("GetLineTypesResponse".equals(tagName) && (depth == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(2);
		}

		// Depth 3
		else if ("GetLineTypesResult".equals(tagName) && (depth == 3) && (elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(3);
		}

		// Depth 4
		else if ("Code".equals(tagName) && (depth == 4) && (elementStack.get(3) == 3 && elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(4);
		}

		// Depth 4 (same as above)
		else if ("Message".equals(tagName) && (depth == 4) && (elementStack.get(3) == 3 && elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(5);
		}

		// Depth 4 (same as above)
		else if ("LineTypes".equals(tagName) && (depth == 4) && (elementStack.get(3) == 3 && elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(6);
		}

		// Depth 5
		else if ("LineType".equals(tagName) && (depth == 5) && (elementStack.get(4) == 6 && elementStack.get(3) == 3) && (elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			// Children with codes 8 to 11 all require this code 7 among their ancestors, so
			// lineType is set before endElement writes into it.
			lineType = new LineType(context);
			elementStack.push(7);
		}

		// Depth 6
		else if ("LineTypeKey".equals(tagName) && (depth == 6) && (elementStack.get(5) == 7 && elementStack.get(4) == 6) && (elementStack.get(3) == 3 && elementStack.get(2) == 2) &&
				(elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(8);
		}

		// Depth 6 (same as above)
		else if ("Name".equals(tagName) && (depth == 6) && (elementStack.get(5) == 7 && elementStack.get(4) == 6) && (elementStack.get(3) == 3 &&
				elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			// Name is told apart by its ancestors: under
			// Envelope/Body/GetLineTypesResponse/GetLineTypesResult/LineTypes/LineType the stack
			// is [0,1,2,3,6,7] at depth 6, so it pushes 9; under a line type's Municipality it is
			// at depth 8 and pushes 13.
			elementStack.push(9);
		}

		// Depth 6 (same as above)
		else if ("Municipalities".equals(tagName) && (depth == 6) && (elementStack.get(5) == 7 && elementStack.get(4) == 6) && (elementStack.get(3) == 3 &&
				elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(10);
		}

		else if ("Municipality".equals(tagName) && (depth == 7) && (elementStack.get(6) == 10 && elementStack.get(5) == 7) && (elementStack.get(4) ==
				6 && elementStack.get(3) == 3) && (elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(11);
			// One municipality field serves both paths: code 11 attaches it to the current line
			// type, and code 15 adds it to the response's full list.
			municipality = new Municipality(context);
		}

		else if ("Id".equals(tagName) && (depth == 8) && (elementStack.get(7) == 11 && elementStack.get(6) == 10) && (elementStack.get(5) == 7 && elementStack.get(4) == 6) &&
				(elementStack.get(3) == 3 && elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(12);
		}

		else if ("Name".equals(tagName) && (depth == 8) && (elementStack.get(7) == 11 && elementStack.get(6) == 10) && (elementStack.get(5) == 7 && elementStack.get(4) == 6) &&
				(elementStack.get(3) == 3 && elementStack.get(2) == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(13);
		}

		else if ("AllMunicipalities".equals(tagName) && (depth == 4) && (elementStack.get(3) == 3) && (elementStack.get(2) == 2) &&
				(elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			// AllMunicipalities sits beside LineTypes directly under the result, so its
			// municipalities belong to the response and not to a line type.
			elementStack.push(14);
		}

		else if ("Municipality".equals(tagName) && (depth == 5) && (elementStack.get(4) == 14) && (elementStack.get(3) == 3) && (elementStack.get(2) == 2) &&
				(elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(15);
			municipality = new Municipality(context);
		}

		else if ("Id".equals(tagName) && (depth == 6) && (elementStack.get(5) == 15) && (elementStack.get(4) == 14) && (elementStack.get(3) == 3) && (elementStack.get(2) == 2) &&
				(elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(16);
		}

		else if ("Name".equals(tagName) && (depth == 6) && (elementStack.get(5) == 15) && (elementStack.get(4) == 14) && (elementStack.get(3) == 3) && (elementStack.get(2) == 2) &&
				(elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(17);
		}


		else {
			// Unknown tags still push a code so pops stay paired with pushes; no ancestor check
			// expects 999, so nothing beneath such a tag matches.
			elementStack.push(999);
		}

	}

	@Override
	public void endElement(String namespaceUri, String localName, String qName) {

		// For a leaf this is all text since its start tag; for a container it is only what follows
		// its last child.
		String value = text.toString();

		// Codes without a case (0–3, 6, 10, 14, 999) are containers or unknown tags, and their
		// text is dropped.
		switch (elementStack.pop()) {
		case 4:
			response.code = value;
			break;
		case 5:
			response.message = value;
			break;
		case 7:
			response.lineTypes.add(lineType);
			break;
		case 8:
			lineType.setLineTypeKey(value);
			break;
		case 9:
			lineType.setName(value);
			break;
		case 11:
			lineType.addMunicipality(municipality);
			break;
		case 12:
			// An empty or non-integer Id makes parseInt throw NumberFormatException out of this
			// callback.
			municipality.setId(Integer.parseInt(value));
			break;
		case 13:
			municipality.setName(value);
			break;
		case 15:
			response.allMunicipalities.add(municipality);
			break;
		case 16:
			municipality.setId(Integer.parseInt(value));
			break;
		case 17:
			municipality.setName(value);
			break;
		}


	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text across several calls, so chunks are appended.
		text.append(ch, start, length);
	}

}
