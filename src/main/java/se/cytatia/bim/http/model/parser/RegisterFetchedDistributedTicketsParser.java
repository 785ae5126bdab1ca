/*
 * Reads a count followed by that many ticket ids and returns them as a list from getData.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.http.SHError;

/**
 * Class responsible for parsing response when registering tickets as fetched by
 * user
 * 
 *
 */
public class RegisterFetchedDistributedTicketsParser extends BimParser {


	public RegisterFetchedDistributedTicketsParser() {
		super();
	}

	List<String> mTicketIds;

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		mTicketIds = new ArrayList<>();

		// The count decides how many ids are read, so a count of 0 gives an empty list, and a
		// count larger than the fields left makes parseString throw, which parseData reports as a
		// communication error.
		int nbrOfTickets = Integer.parseInt(parseString());

		for (int i = 0; i < nbrOfTickets; i++) {
			mTicketIds.add(parseString());
		}

		return null;
	}

	@Override
	public Object getData() {

		return mTicketIds;
	}
}
