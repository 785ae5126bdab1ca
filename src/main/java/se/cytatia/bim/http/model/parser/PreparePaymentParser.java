/*
 * Reads a registration flag and, only for registered users, a payment id and a URL-decoded payment
 * URL into a PreparePayment returned by getData.
 */
package se.cytatia.bim.http.model.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.AnalyticsTracker;

public class PreparePaymentParser extends BimParser
{

    private PreparePayment preparePayment;

    public PreparePaymentParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        preparePayment = new PreparePayment();
        // Only the exact value "T" counts as registered; anything else leaves the payment id and
        // URL unread and null.
        boolean isRegistered = TRUE.equals(parseString());
        preparePayment.setIsRegistered(isRegistered);
        if (isRegistered)
        {
            preparePayment.setPaymentId(parseString());
            String url = parseString();
            try
            {
                // Decoding turns escapes such as "%3A" back into characters; if UTF-8 is not
                // supported the raw string is kept and the error is only reported, so parsing
                // still succeeds.
                url = URLDecoder.decode(url, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                AnalyticsTracker.getInstance().reportException(new BimParserException("Url in preparePayment can not be decoded: " + e));
            }
            preparePayment.setUrl(url);

        }
        return null;
    }

    @Override
    public Object getData()
    {
        return preparePayment;
    }
}
