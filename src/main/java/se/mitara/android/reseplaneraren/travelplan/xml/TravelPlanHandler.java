package se.mitara.android.reseplaneraren.travelplan.xml;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.util.BaseSoapHandler;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * SAX handler of the name search answer:
 * Envelope/Body/GetStartEndPointResponse/GetStartEndPointResult/{Code, Message,
 * StartPoints/Point/{Id, Name, Type, X, Y}}. Type is STOP_AREA, Address or PointOfInterest.
 */
public class TravelPlanHandler extends BaseSoapHandler {
	private TravelPlanResponse response;
	private Point point;
	private StringBuilder text = new StringBuilder();

	public TravelPlanResponse getResult() {
		return response;
	}

	@Override
	public void startDocument() {
		response = new TravelPlanResponse();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String tag = TravelUtils.pickByApiLevel(qName, localName);
		text = new StringBuilder();
		if ("Point".equals(tag)) {
			point = new Point();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = TravelUtils.pickByApiLevel(qName, localName);
		String value = text.toString().trim();
		LocationSearchResult result = response.getResult();
		if (point == null) {
			if ("Code".equals(tag)) {
				result.code = value;
			} else if ("Message".equals(tag)) {
				result.message = value;
			}
		} else if ("Point".equals(tag)) {
			result.addPoint(point);
			point = null;
		} else if ("Id".equals(tag)) {
			point.id = value;
		} else if ("Name".equals(tag)) {
			point.name = value;
		} else if ("Type".equals(tag)) {
			point.setPointType(value);
		} else if ("X".equals(tag)) {
			point.x = value;
		} else if ("Y".equals(tag)) {
			point.y = value;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
