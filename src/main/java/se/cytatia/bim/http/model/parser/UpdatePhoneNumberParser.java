/*
 * Reads a phone number response from the stream passed to the constructor and stores the number in
 * a RegisterPhone returned by getData. Unlike the inherited parseData, it checks only for the "-1"
 * error code, and any other status value is followed by reading the phone number.
 */
package se.cytatia.bim.http.model.parser;

import java.io.InputStream;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberParser extends BimParser
{
    static final int MAX_HTTP_HEADER_SIZE = 1000;

    private RegisterPhone registerPhone;

    /**
     * Keeps the stream through the deprecated constructor, because parseData(int) reads the stored
     * stream instead of taking one as a parameter.
     */
    public UpdatePhoneNumberParser(InputStream result)
    {
        super(result);
        registerPhone = new RegisterPhone();
    }

    /**
     * The cursor is not reset here, so each instance is meant for a single parse.
     */
    public SHError parseData(int responseCode)
    {
        String resultString;
        byte[] bs = parse(is);


        try
        {

            // If reading the stream failed, bs is null and the String constructor throws, which
            // the catch below turns into an internal error.
            resultString = new String(bs, "UTF-8");

            setParserString(resultString);
            String errorCode = parseString();
            if (errorCode.equals(ERROR_CODE))
            {
                return new SHError("", parseString(), parseString());
            }


            // UpdatePhone
            registerPhone.setPhoneNumber(parseString());

        }
        catch (Exception e)
        {
            // Any failure, including a missing field or an error title or body, gives the generic
            // internal error rather than a communication error.
            AnalyticsTracker.getInstance().reportException(e);
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }

        return null;
    }

    @Override
    public Object getData()
    {
        return registerPhone;
    }

}
