/*
 * Reads three numeric fields that follow the success status into one ClockSynchResponse, which
 * getData returns: UTC time, the minimum acceptable clock sync request time in milliseconds, and
 * local time.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;

public class ClockSynchParser extends BimParser
{

    private ClockSynchResponse clockSynchResponse = new ClockSynchResponse();

    public ClockSynchParser()
    {
        super();

    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException
    {
        // The fields are read by position in this fixed order; a non-numeric field throws
        // NumberFormatException, which parseData reports as a communication error.
        clockSynchResponse.setCurrentDateTimeUTC(Long.parseLong(parseString()));
        clockSynchResponse.setMinAcceptableClockSyncRequestTimeMs(Long.parseLong(parseString()));
        clockSynchResponse.setCurrentDateTimeLocal(Long.parseLong(parseString()));
        return null;
    }

    @Override
    public Object getData()
    {
        return clockSynchResponse;
    }


}
