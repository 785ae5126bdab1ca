/*
 * Turns the name search answer into a TravelPlanResponse: start opens a Point, and end fills it
 * and adds it to the result when it closes.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

/**
 * SAX handler of the name search answer:
 * Envelope/Body/GetStartEndPointResponse/GetStartEndPointResult/{Code, Message,
 * StartPoints/Point/{Id, Name, Type, X, Y}}. Type is STOP_AREA, Address or PointOfInterest.
 */
public class TravelPlanHandler extends TextElementHandler {
	private TravelPlanResponse response;
	private Point point;

	public TravelPlanResponse getResult() {
		return response;
	}

	@Override
	public void startDocument() {
		response = new TravelPlanResponse();
	}

	@Override
	protected void start(String name) {
		if ("Point".equals(name)) {
			point = new Point();
		}
	}

	@Override
	protected void end(String name, String value) {
		LocationSearchResult result = response.getResult();
		// A null point means no Point is open, so only Code and Message are read here, while a
		// Point's own fields go to the point. Clearing point after adding it lets a later Code or
		// Message reach the result.
		if (point == null) {
			if ("Code".equals(name)) {
				result.code = value;
			} else if ("Message".equals(name)) {
				result.message = value;
			}
		} else if ("Point".equals(name)) {
			result.addPoint(point);
			point = null;
		} else if ("Id".equals(name)) {
			point.id = value;
		} else if ("Name".equals(name)) {
			point.name = value;
		} else if ("Type".equals(name)) {
			point.setPointType(value);
		} else if ("X".equals(name)) {
			point.x = value;
		} else if ("Y".equals(name)) {
			point.y = value;
		}
	}
}
