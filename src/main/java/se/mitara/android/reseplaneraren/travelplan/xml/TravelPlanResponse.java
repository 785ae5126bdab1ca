package se.mitara.android.reseplaneraren.travelplan.xml;

/**
 * The travel server's answer to a name search (querypage.asp).
 */
public class TravelPlanResponse {
	private final LocationSearchResult result = new LocationSearchResult();

	public LocationSearchResult getResult() {
		return result;
	}
}
