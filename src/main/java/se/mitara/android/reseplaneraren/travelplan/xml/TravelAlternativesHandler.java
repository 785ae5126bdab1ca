/*
 * Builds a TravelAlternativesResult from the journey search's SAX events. start creates each
 * journey, price, link, real-time entry, deviation and foot note as its element opens. end fills
 * that object from its child elements' text and adds it to its parent when it closes. The objects
 * in progress live in fields, so the handler reads one document at a time, and getResult is
 * meaningful once the parse ends.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/**
 * SAX handler for the journey search's answer:
 * Code, Message, Journeys/Journey (SeqNo, JourneyKey, JourneyResultKey, DepDateTime, ArrDateTime,
 * NoOfChanges, Guaranteed, SalesRestriction, Prices/PriceInfo (PriceType, Price, VAT,
 * JourneyTicketKey), RouteLinks/RouteLink (DepDateTime, ArrDateTime, DepIsTimingPoint,
 * ArrIsTimingPoint, CallTrip, From and To (Id, Name, X, Y, StopPoint), Line (Name, No, LineTypeId,
 * LineTypeName, Towards, RouteLinkKey, OperatorName, FootNotes/FootNote (Index, Text)),
 * RealTime/RealTimeInfo, Deviations/Deviation (Header, ShortText, Details))).
 */
public class TravelAlternativesHandler extends TextElementHandler {
	/**
	 * Objects being read; each is replaced when its element opens again, so one of each level is
	 * in progress at a time.
	 */
	private TravelAlternativesResult result;
	private Journey journey;
	private PriceInfo price;
	private RouteLink link;
	private RealTimeInfo info;
	private Deviation deviation;
	private FootNote footNote;

	public TravelAlternativesResult getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = new TravelAlternativesResult();
	}

	@Override
	protected void start(String name) {
		if ("Journey".equals(name)) {
			journey = new Journey();
			// The lists are set here so that the PriceInfo and RouteLink elements inside can be
			// added to them when they close.
			journey.prices = new ArrayList<PriceInfo>();
			journey.routeLinks = new ArrayList<RouteLink>();
		} else if ("PriceInfo".equals(name)) {
			price = new PriceInfo();
		} else if ("RouteLink".equals(name)) {
			link = new RouteLink();
		} else if ("RealTime".equals(name)) {
			// These attach to the link being read, so a RealTime, Deviations or FootNotes element
			// is expected to sit inside a RouteLink.
			link.realTime = new RealTime();
		} else if ("RealTimeInfo".equals(name)) {
			info = new RealTimeInfo();
		} else if ("Deviations".equals(name)) {
			link.deviations = new ArrayList<Deviation>();
		} else if ("Deviation".equals(name)) {
			deviation = new Deviation();
		} else if ("FootNotes".equals(name)) {
			link.line.footNotes = new ArrayList<FootNote>();
		} else if ("FootNote".equals(name)) {
			footNote = new FootNote();
		}
	}

	@Override
	protected void end(String name, String text) {
		// end sees the path after the closing element was taken off, so within tests only
		// ancestors. Link elements are checked first because a link's DepDateTime and ArrDateTime
		// share names with the journey's: DepDateTime inside a RouteLink goes to endInLink, not to
		// journey.depDateTime.
		if (within("RouteLink")) {
			endInLink(name, text);
		} else if ("RouteLink".equals(name)) {
			// When the link closes, its line gets the link's real time, deviations and departure
			// time, so the line alone carries them.
			link.line.realTime = link.realTime;
			link.line.deviations = link.deviations;
			link.line.journeyDateTime = link.depDateTime;
			journey.routeLinks.add(link);
		} else if (within("PriceInfo")) {
			if ("PriceType".equals(name)) {
				price.priceType = text;
			} else if ("Price".equals(name)) {
				price.setPrice(text);
			} else if ("VAT".equals(name)) {
				price.vAT = text;
			} else if ("JourneyTicketKey".equals(name)) {
				price.journeyTicketKey = text;
			}
		} else if ("PriceInfo".equals(name)) {
			journey.prices.add(price);
		} else if ("Journey".equals(name)) {
			result.journeys.add(journey);
		} else if (within("Journey")) {
			if ("SeqNo".equals(name)) {
				journey.sequenceNo = text;
			} else if ("JourneyKey".equals(name)) {
				journey.journeyKey = text;
			} else if ("JourneyResultKey".equals(name)) {
				journey.journeyResultKey = text;
			} else if ("DepDateTime".equals(name)) {
				journey.depDateTime = text;
			} else if ("ArrDateTime".equals(name)) {
				journey.arrDateTime = text;
			} else if ("NoOfChanges".equals(name)) {
				// A non-numeric or empty NoOfChanges makes parseInt throw, which ends the parse.
				journey.noOfChanges = Integer.parseInt(text);
			} else if ("Guaranteed".equals(name)) {
				journey.guaranteed = Boolean.parseBoolean(text);
			} else if ("SalesRestriction".equals(name)) {
				journey.salesRestriction = text;
			}
		} else if ("Code".equals(name)) {
			result.resultCode = text;
		} else if ("Message".equals(name)) {
			result.message = text;
		}
	}

	private void endInLink(String name, String text) {
		// From and To come before Line because stops and lines both have Name: a Name under From
		// fills fromStop.name, one under Line fills line.name.
		if (within("From") || within("To")) {
			readStop(within("From") ? link.fromStop : link.toStop, name, text);
		} else if (within("RealTimeInfo")) {
			readRealTimeInfo(info, name, text);
		} else if ("RealTimeInfo".equals(name)) {
			link.realTime.realTimeInfoList.add(info);
		} else if (within("Deviation")) {
			if ("Header".equals(name)) {
				deviation.header = text;
			} else if ("ShortText".equals(name)) {
				deviation.shortText = text;
			} else if ("Details".equals(name)) {
				deviation.details = text;
			}
		} else if ("Deviation".equals(name)) {
			link.deviations.add(deviation);
		} else if (within("FootNote")) {
			if ("Index".equals(name)) {
				footNote.index = text;
			} else if ("Text".equals(name)) {
				footNote.text = text;
			}
		} else if ("FootNote".equals(name)) {
			link.line.footNotes.add(footNote);
		} else if (within("Line")) {
			readLine(link.line, name, text);
		} else if ("DepDateTime".equals(name)) {
			link.depDateTime = text;
		} else if ("ArrDateTime".equals(name)) {
			link.arrDateTime = text;
		} else if ("DepIsTimingPoint".equals(name)) {
			link.depIsTimingPoint = Boolean.parseBoolean(text);
		} else if ("ArrIsTimingPoint".equals(name)) {
			link.arrIsTimingPoint = Boolean.parseBoolean(text);
		} else if ("CallTrip".equals(name)) {
			link.callTrip = Boolean.parseBoolean(text);
		}
	}
}
