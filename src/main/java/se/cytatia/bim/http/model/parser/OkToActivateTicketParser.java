package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.http.SHError;

/** Parses the ac43 answer: "T" if the ticket may be used, then a dialog title and body. */
public class OkToActivateTicketParser extends BimParser
{
    private OkToActivateTicketResponse mResponse;

    public OkToActivateTicketParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        mResponse = new OkToActivateTicketResponse();
        mResponse.setIsOkToActivate(TRUE.equals(parseString()));
        mResponse.setMessageTitle(parseString());
        mResponse.setMessageBody(parseString());
        return null;
    }

    @Override
    public Object getData()
    {
        return mResponse;
    }
}
