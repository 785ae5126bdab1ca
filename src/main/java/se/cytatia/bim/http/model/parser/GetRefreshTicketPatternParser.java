/*
 * Reads a ticket id, a list of ticket patterns and an activation indication in seconds into a new
 * RefreshPatternResponse each time it parses, and getData returns it.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class GetRefreshTicketPatternParser extends BimParser
{
    RefreshPatternResponse mResponse = new RefreshPatternResponse();

    public GetRefreshTicketPatternParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        mResponse = new RefreshPatternResponse();

        mResponse.ticketId = parseString();

        mResponse.templateList = new ArrayList<>();

        // The pattern list parser reads from the current cursor and returns the index after its
        // data, which is written back so the reads after it continue from there.
        TicketPatternListParser tplp = new TicketPatternListParser(parameterPosition, parameters);
        parameterPosition = tplp.parseTicketPatternList(mResponse.templateList);

        // Skip two unused fields
        parseString();
        parseString();

        // Read as a long after the two fields that are skipped; a non-numeric value is reported by
        // parseData as a communication error.
        mResponse.justActivatedIndicationSecs = Long.parseLong(parseString());

        return null;
    }

    @Override
    public Object getData()
    {

        return mResponse;
    }

}
