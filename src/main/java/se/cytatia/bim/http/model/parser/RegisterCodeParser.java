/*
 * Builds a RegisterCode from the two fields that follow the success status.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.http.SHError;

/** Parses a register code response */
public class RegisterCodeParser extends BimParser
{


    RegisterCode result = null;

    public RegisterCodeParser()
    {
        super();
    }




    @Override
    public SHError parseAfterErrorHandling() throws BimParserException
    {
        // Java evaluates arguments from left to right, so the first field is the first constructor
        // argument.
        result = new RegisterCode(parseString(), parseString());
        return null;

    }


    @Override
    public Object getData()
    {
        return result;
    }

}
