/*
 * Builds a SwishPayment from the two fields after the success status; getData returns it.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.http.SHError;

/** Parses a swish query response */
public class SwishParser extends BimParser
{

    private SwishPayment swishPayment;

    public SwishParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        // Arguments are evaluated left to right, so the first field is the first constructor
        // argument.
        swishPayment = new SwishPayment(parseString(), parseString());
        return null;

    }

    @Override
    public Object getData()
    {
        return swishPayment;
    }
}
