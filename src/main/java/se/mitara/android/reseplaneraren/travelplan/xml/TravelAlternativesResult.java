package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/** The answer to a journey search: result code ("0" = OK), message and the journeys in order. */
public class TravelAlternativesResult {
	public String resultCode = "0";
	public String message;
	public ArrayList<Journey> journeys = new ArrayList<Journey>();
}
