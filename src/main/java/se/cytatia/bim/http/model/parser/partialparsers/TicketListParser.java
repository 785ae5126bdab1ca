/*
 * Parses a count followed by that many ticket records from a flat sequence of fields, building one
 * Ticket per record with Ticket.Builder and appending it to the caller's list. Fields are read
 * strictly in order through parseField, so the read sequence here must match the record layout
 * exactly. The validity block and the zone list vary in length, governed by a type code and a
 * count read earlier in the same record.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParserException;

public class TicketListParser extends PartialBimParser {
	private static final int NON_EXPLICIT_VALIDITY_END_TIME = 0;

	public TicketListParser(int pos, String[] parameters) {
		super(pos, parameters);
	}

	/**
	 * Returns parameterPosition after the last record so the caller can continue parsing from
	 * there. A count of zero adds nothing. A non-numeric count, time, icon, type or zone count
	 * field throws NumberFormatException from the Integer/Long parse calls.
	 */
	public int parseTicketsList(List<Ticket> listToFill, boolean isConsumed) throws BimParserException {
		int numberOfTickets = Integer.parseInt(parseField());
		for (int i = 0; i < numberOfTickets; i++) {
			Ticket.Builder tb = new Ticket.Builder();
			tb.setTicketId(parseField());
			tb.setTicketUUID(parseField().replace("-", "")); // UUID is stored without hyphens
			tb.setTicketCreateTime(Long.parseLong(parseField()));
			tb.setPrice(parseField());
			tb.setFrom(parseField()).setFromBigZone(parseField()).setTo(parseField()).setToBigZone(parseField());
			// Only the exact string "T" marks a ferry; "t", "true" or anything else gives false.
			tb.setIsFerry("T".equals(parseField()));
			tb.setTypeName(parseField()).setTypeIconId(Integer.parseInt(parseField()));
			int validityType = Integer.parseInt(parseField());
			// Type 0 carries one duration field, type 1 a duration plus an explicit end time; any
			// other value reads neither, so the two skipped fields follow directly.
			if (validityType == 0) {
				tb.setMinimumValidityDuration(Long.parseLong(parseField()));
			}
			else if (validityType == 1) {
				tb.setMinimumValidityDuration(Long.parseLong(parseField()));
				tb.setExplicitValidityEndTime(Integer.parseInt((parseField())));
			}
			// Two fields that are read but not used
			parseField();
			parseField();

			String zonesLength = parseField();
			int amountOfZones = Integer.parseInt(zonesLength);
			for (int j = 0; j < amountOfZones; j++) {
				String zoneNr = parseField();
				tb.addZone(zoneNr);
			}
			listToFill.add(tb.build());
		}
		return parameterPosition;
	}
}
