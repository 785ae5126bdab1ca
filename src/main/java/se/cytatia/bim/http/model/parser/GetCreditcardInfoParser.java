/*
 * Reads five credit card fields after the success status into a CreditCardInfo and keeps it only
 * when its sanity check passes. getData returns that object through the inherited result field.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;

public class GetCreditcardInfoParser extends BimParser
{


    public GetCreditcardInfoParser()
    {
        super();
    }


    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        SHError error = null;
        CreditCardInfo creditCardInfo = new CreditCardInfo();
        creditCardInfo.setTransactionId(parseString());
        creditCardInfo.setPanHash(parseString());
        creditCardInfo.setCreditCardMaskedNumber(parseString());
        creditCardInfo.setCreditCardType(parseString());
        creditCardInfo.setCreditCardValidDate(parseString());
        // A failed sanity check gives an internal error instead of a communication error and
        // leaves result unset, so getData then returns whatever result held before, null on a new
        // parser.
        if (!creditCardInfo.isSanityCheckOk())
        {
            error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        else
        {
            result = creditCardInfo;
        }
        return error;
    }

    @Override
    public Object getData()
    {
        return result;
    }
}
