/*
 * Reads a whole response stream as UTF-8 text, splits it into fields at the record separator
 * character, and checks the first field as a status code before handing the remaining fields to a
 * subclass. parseData is the entry point: it resets the read position, reads and splits, then
 * treats "-1" as a server error whose next two fields are the title and body, any other value
 * except "0" as a communication error, and "0" as success, which calls parseAfterErrorHandling.
 * Subclasses read their fields in order through parseString, which advances the shared
 * parameterPosition, and hand back their result through getData. A null return from parseData
 * means success.
 */
package se.cytatia.bim.http.model.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public abstract class BimParser
{

    private static final boolean DEBUG = false;

    /**
     * ASCII record separator (code 30), the delimiter between fields in every response body.
     */
    protected static final char RECORD_SEPARATOR = 30;

    private static final String TAG = BimParser.class.getSimpleName();
    protected InputStream is;



    protected String[] parameters;
    protected int parameterPosition = 0;

    protected static final String TRUE = "T";
    protected final static String ERROR_CODE = Integer.toString(-1);
    protected final static String SUCCESS_CODE = Integer.toString(0);
    protected Object result;

    /**
     * Reads the stream one byte at a time until read returns -1 and returns all bytes read; on
     * IOException the partial data is dropped and null is returned, which parseData turns into a
     * BimParserException.
     */
    protected byte[] parse(InputStream is)
    {
        byte[] s = null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c = is.read();
            while (c > -1)
            {
                baos.write(c);
                c = is.read();
            }

            baos.flush();
            s = baos.toByteArray();

        }
        catch (IOException e)
        {

        }

        return s;
    }

    @Deprecated
    public BimParser(InputStream is)
    {
        this.is = is;
    }

    public BimParser()
    {

    }

    /**
     * Returns the next field and advances the cursor, so subclasses must read fields in exactly
     * the order the server writes them; reading past the last field throws instead of returning
     * null.
     */
    protected String parseString() throws BimParserException
    {

        if (parameterPosition >= parameters.length)
        {
            throw new BimParserException("No data to parse: " + getClass());
        }
        return parameters[parameterPosition++];
    }

    protected void setParserString(String s)
    {
        // The -1 limit keeps trailing empty fields, so "0<RS>A<RS>" gives three fields "0", "A"
        // and "", and the field count stays fixed even when the last fields are empty.
        parameters = s.split(String.valueOf(RECORD_SEPARATOR), -1);
    }

    public SHError parseData(InputStream is)
    {
        // Resetting the cursor lets the same parser instance parse another response.
        parameterPosition = 0;
        SHError error = null;
        if (is == null)
        {
            error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        else
        {

            String resultString;
            byte[] bs = parse(is);
            try
            {
                if (bs == null)
                {
                    throw new BimParserException("Reading the answer failed: " + getClass());
                }
                resultString = new String(bs, "UTF-8");
                setParserString(resultString);
                String errorCode = parseString();

                // General failure checks
                if (ERROR_CODE.equals(errorCode))
                {
                    // Title and body are read in argument order, title first; if the server sends
                    // fewer than two more fields, the BimParserException is caught below as a
                    // communication error.
                    error = new SHError("", parseString(), parseString());
                }
                else if (!SUCCESS_CODE.equals(errorCode))
                {
                    error = new SHError("", Localizer.getDefaultCommunicationErrorTitle(),
                            Localizer.getDefaultErrorBody());
                }
                else
                {
                    // Parse and return
                    try
                    {
                        // The subclass result, null or its own SHError, becomes the return value
                        // of parseData; any exception it throws, including NumberFormatException
                        // from bad numeric fields, becomes a generic communication error and is
                        // reported to analytics.
                        error = parseAfterErrorHandling();
                    }
                    catch (BimParserException e)
                    {
                        error = getCommunicationError(e);
                        AnalyticsTracker.getInstance().reportException(e);
                    }
                    catch (Exception e)
                    {
                        error = getCommunicationError(e);

                        AnalyticsTracker.getInstance().reportException(e);
                    }

                }
            }
            catch (BimParserException e)
            {
                error = getCommunicationError(e);
                AnalyticsTracker.getInstance().reportException(e);
            }
            catch (UnsupportedEncodingException e)
            {

                error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
                AnalyticsTracker.getInstance().reportException(e);
            }


        }
        return error;
    }

    private SHError getCommunicationError(Exception e)
    {
        return new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
    }

    /**
     * Default for subclasses: reads nothing and reports success.
     */
    protected SHError parseAfterErrorHandling() throws BimParserException
    {
        return null;
    }

    public Object getData()
    {
        return null;
    }

}
