package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the travel answers' SAX handlers: it keeps the names of the open elements and hands each
 * element's name to start, and its name and trimmed text to end. Only a leaf's text is complete.
 */
abstract class TextElementHandler extends DefaultHandler {
	private final ArrayList<String> path = new ArrayList<String>();
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = qName.length() > 0 ? qName : localName;
		path.add(name);
		text.setLength(0);
		start(name);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = path.remove(path.size() - 1);
		end(name, text.toString().trim());
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	protected void start(String name) {
	}

	protected abstract void end(String name, String text);

	/** True while an element of this name is open around the current one. */
	protected boolean within(String name) {
		return path.contains(name);
	}

	/** Fills one field of a route link's From or To stop; false when name is none of its fields. */
	protected static boolean readStop(RouteLinkPoint stop, String name, String text) {
		if ("Id".equals(name)) {
			stop.id = text;
		} else if ("Poi".equals(name)) {
			stop.type = text;
		} else if ("Name".equals(name)) {
			stop.name = text;
		} else if ("X".equals(name)) {
			stop.rt90X = Double.parseDouble(text);
		} else if ("Y".equals(name)) {
			stop.rt90Y = Double.parseDouble(text);
		} else if ("StopPoint".equals(name)) {
			stop.stopPoint = text;
		} else {
			return false;
		}
		return true;
	}

	/** Fills one field of a route link's Line; false when name is none of its fields. */
	protected static boolean readLine(Line line, String name, String text) {
		if ("Name".equals(name)) {
			line.name = text;
		} else if ("No".equals(name)) {
			line.no = text;
		} else if ("LineTypeId".equals(name)) {
			line.lineTypeId = Integer.parseInt(text);
		} else if ("LineTypeName".equals(name) || "LinTName".equals(name)) {
			line.lineTypeName = text;
		} else if ("Towards".equals(name)) {
			line.towards = text;
		} else if ("RouteLinkKey".equals(name)) {
			line.routeLinkKey = text;
		} else if ("OperatorName".equals(name)) {
			line.operatorName = text;
		} else {
			return false;
		}
		return true;
	}

	/** Fills one field of a RealTimeInfo; false when name is none of its fields. */
	protected static boolean readRealTimeInfo(RealTimeInfo info, String name, String text) {
		if ("DepTimeDeviation".equals(name)) {
			info.depTimeDeviation = Integer.parseInt(text);
		} else if ("ArrTimeDeviation".equals(name)) {
			info.arrTimeDeviation = Integer.parseInt(text);
		} else if ("DepDeviationAffect".equals(name)) {
			info.depDeviationAffect = RealTimeInfo.convertFromStringValue(text);
		} else if ("ArrDeviationAffect".equals(name)) {
			info.arrDeviationAffect = RealTimeInfo.convertFromStringValue(text);
		} else if ("Canceled".equals(name)) {
			info.canceled = Boolean.parseBoolean(text);
		} else if ("NewDepPoint".equals(name)) {
			info.newDepPoint = text;
		} else if ("NewArrPoint".equals(name)) {
			info.newArrPoint = text;
		} else {
			return false;
		}
		return true;
	}
}
