package se.mitara.android.reseplaneraren.travelplan.xml;

import geo.Rt90Converter;

/**
 * SAX handler for the inner document of journeypath.asp: ResultXML/Part, each with From and To
 * (Id, Poi, PoiAlias, Name, X, Y), Line (Name, No, LinTName) and Coords/Coord (X, Y), the path in
 * RT90, which is also converted to latitude and longitude.
 */
public class JourneyHandler extends TextElementHandler {
	private JourneyResult result;
	private RouteLink link;
	private RoutePoint point;
	private final Rt90Converter converter = new Rt90Converter();

	public JourneyHandler() {
		converter.setProjection("rt90_2.5_gon_v");
	}

	public JourneyResult getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = new JourneyResult();
	}

	@Override
	protected void start(String name) {
		if ("Part".equals(name)) {
			link = new RouteLink();
		} else if ("Coord".equals(name)) {
			point = new RoutePoint();
		}
	}

	@Override
	protected void end(String name, String text) {
		if ("Part".equals(name)) {
			result.links.add(link);
		} else if (within("From") || within("To")) {
			readStop(within("From") ? link.fromStop : link.toStop, name, text);
		} else if (within("Line")) {
			readLine(link.line, name, text);
		} else if (within("Coord")) {
			if ("X".equals(name)) {
				point.x = Double.parseDouble(text);
			} else if ("Y".equals(name)) {
				point.y = Double.parseDouble(text);
			}
		} else if ("Coord".equals(name)) {
			double[] latLon = converter.convert(point.x, point.y);
			point.lat = latLon[0];
			point.lon = latLon[1];
			link.points.add(point);
		}
	}
}
