/*
 * Builds a LineResult from the stops reply through TextElementHandler's start and end callbacks.
 * Each Stop start opens a RouteStop, a RealTime start gives it a RealTime holder, and each
 * RealTimeInfo is collected into that holder's list. Finished stops join the result in document
 * order.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

/**
 * SAX handler for LineResults.asp: Code, Message, Stops/Stop (Name, Time, Plain,
 * RealTime/RealTimeInfo).
 */
public class LineResultHandler extends TextElementHandler {
	private LineResult result;
	private RouteStop stop;
	private RealTimeInfo info;

	public LineResult getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = new LineResult();
	}

	@Override
	protected void start(String name) {
		if ("Stop".equals(name)) {
			stop = new RouteStop();
		} else if ("RealTime".equals(name)) {
			stop.realTime = new RealTime();
		} else if ("RealTimeInfo".equals(name)) {
			info = new RealTimeInfo();
		}
	}

	@Override
	protected void end(String name, String text) {
		// Checked first, so elements inside a RealTimeInfo reach readRealTimeInfo instead of the
		// Stop branch below.
		if (within("RealTimeInfo")) {
			readRealTimeInfo(info, name, text);
		} else if ("RealTimeInfo".equals(name)) {
			stop.realTime.realTimeInfoList.add(info);
		} else if ("Stop".equals(name)) {
			result.stops.add(stop);
		} else if (within("Stop")) {
			if ("Name".equals(name)) {
				stop.name = text;
			} else if ("Time".equals(name)) {
				stop.time = text;
			} else if ("Plain".equals(name)) {
				// Only "true", in any letter case, gives true; any other text gives false.
				stop.plain = Boolean.parseBoolean(text);
			}
		} else if ("Code".equals(name)) {
			// Without a Code element the result keeps LineResult's default "0".
			result.resultCode = text;
		} else if ("Message".equals(name)) {
			result.message = text;
		}
	}
}
