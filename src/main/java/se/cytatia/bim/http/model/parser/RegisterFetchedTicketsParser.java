package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

/** Parses the f33 answer: the transaction id whose tickets the server marked as fetched. */
public class RegisterFetchedTicketsParser extends BimParser
{
    private String mTransactionId;

    public RegisterFetchedTicketsParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        mTransactionId = parseString();
        return null;
    }

    @Override
    public Object getData()
    {
        return mTransactionId;
    }
}
