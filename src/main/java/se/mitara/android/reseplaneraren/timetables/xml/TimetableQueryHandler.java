/*
 * Builds a TimetableQueryResult from a SOAP timetable query or updates reply as a SAX handler.
 * startElement checks each tag and its ancestors' codes, then pushes a code onto elementStack.
 * characters collects text, and endElement pops the code to decide which field of the result or of
 * the current TimetableInfo receives it. The result is created at its own element, each
 * TimetableInfo at its start tag, and each TimetableInfo is appended to the result's list when it
 * closes.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class TimetableQueryHandler extends BaseSoapHandler {

	private TimetableQueryResult queryResult;
	private TimetableInfo timetableInfo;

	/* Intermediate values */
	StringBuilder text;

	/**
	 * Codes of the open elements, root first; its size is the current depth, and 999 stands for
	 * any element outside the recognized paths.
	 */
	public Stack<Integer> elementStack;

	/**
	 * Null until a TimetableQueryResult element has been seen at depth 3.
	 */
	public TimetableQueryResult getResponse() {
		return queryResult;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Only the stack is reset here; queryResult keeps the previous parse's object until a new
		// TimetableQueryResult element replaces it.
		elementStack = new Stack<Integer>();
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

		// Depth 2 (TimetableQueryResponse is accepted at any depth)
		else if ("TimetableQueryResponse".equals(tagName) || "TimetableUpdatesResponse".equals(tagName)
				&& (depth == 2) && (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			// TimetableUpdatesResponse counts only at depth 2 under Envelope and Body; both names
			// push 2, so the elements below are read alike.
			elementStack.push(2);
		}

		// Depth 3
		else if ("TimetableQueryResult".equals(tagName)
				&& (depth == 3)
				&& (elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack
						.get(0) == 0)) {
			// Codes 4 to 16 all require this code 3 among their ancestors, so queryResult is set
			// whenever endElement stores into it.
			queryResult = new TimetableQueryResult();
			elementStack.push(3);
		}

		// Depth 4
		else if ("Code".equals(tagName)
				&& (depth == 4)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(4);
		}

		// Depth 4 (same as above)
		else if ("Message".equals(tagName)
				&& (depth == 4)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(5);
		}

		// Depth 4 (same as above)
		else if ("Timetables".equals(tagName)
				&& (depth == 4)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(6);
		}

		// Depth 5
		else if ("TimetableInfo".equals(tagName)
				&& (depth == 5)
				&& (elementStack.get(4) == 6 && elementStack.get(3) == 3)
				&& (elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack
						.get(0) == 0)) {
			// Codes 9 to 16 fill this object, and it is added to the result when it closes; this
			// handler never pushes code 7.
			timetableInfo = new TimetableInfo();
			elementStack.push(8);
		}

		// Depth 6
		else if ("LineTypeKey".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(9);
		}

		// Depth 6 (same as above)
		else if ("Name".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(10);
		}

		// Depth 6 (same as above)
		else if ("Header".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(11);
		}

		// Depth 6 (same as above)
		else if ("ValidFromDate".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			// For
			// Envelope/Body/TimetableQueryResponse/TimetableQueryResult/Timetables/TimetableInfo/ValidFromDate
			// the stack is [0,1,2,3,6,8] at depth 6, so this pushes 12.
			elementStack.push(12);
		}

		// Depth 6 (same as above)
		else if ("ValidToDate".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(13);
		}

		// Depth 6 (same as above)
		else if ("TimetableRef".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(14);
		}

		// Depth 6 (same as above)
		else if ("TimetableName".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(15);
		}

		// Depth 6 (same as above)
		else if ("URL".equals(tagName)
				&& (depth == 6)
				&& (elementStack.get(5) == 8 && elementStack.get(4) == 6)
				&& (elementStack.get(3) == 3 && elementStack.get(2) == 2)
				&& (elementStack.get(1) == 1 && elementStack.get(0) == 0)) {
			elementStack.push(16);
		}

		else {
			// Unknown tags still push a code so each pop has its push; no ancestor check expects
			// 999, so nothing beneath them matches.
			elementStack.push(999);
		}

	}

	@Override
	public void endElement(String namespaceUri, String localName, String qName) {

		// Text gathered since the latest start tag: the full content for a leaf, and for
		// containers only what follows the last child, which no case uses.
		String value = text.toString();

		switch (elementStack.pop()) {
		case 4:
			queryResult.code = value;
			break;
		case 5:
			queryResult.message = value;
			break;
		case 8:
			queryResult.timetables.add(timetableInfo);
			break;
		case 9:
			timetableInfo.setLineTypeKey(value);
			break;
		case 10:
			timetableInfo.setName(value);
			break;
		case 11:
			timetableInfo.setHeader(value);
			break;
		case 12:
			// A date not in yyyy-MM-dd form is printed by the setter and leaves the earlier
			// calendar value in place.
			timetableInfo.setValidFromDate(value);
			break;
		case 13:
			timetableInfo.setValidToDate(value);
			break;
		case 14:
			timetableInfo.setTimetableRef(value);
			break;
		case 15:
			timetableInfo.setTimetableName(value);
			break;
		case 16:
			timetableInfo.setUrl(value);
			break;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text across several calls, so chunks are appended.
		text.append(ch, start, length);
	}

}
