/*
 * Fetches a document with a plain GET on a URL given by the caller and keeps the whole body as a
 * string in mData. When the call fails, it returns an SHError from the shared HttpRequestModel
 * checks.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.IoUtils;

public class GetAgreementModel extends HttpRequestModel {

    @Override
    public Object getData() {
        return mData;
    }

    public SHError updateDataSynch(String url) {
        SHError error = null;
        SHHttpMethod httpMethod = createHttpMethod(url);

        if (httpMethod == null) {
            error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        } else {
            SHRequest response = runTask(httpMethod);

            if (response == null || !checkResponse(response)) {
                error = getError();
            } else {
                InputStream in = response.getResponseStream();

                if (in != null) {
                    // checkResponse has already rejected a null stream, so the body is read in
                    // full here and then consumed on the next line.
                    mData = IoUtils.convertStreamToString(in);
                }
                response.closeResponseStream();
            }
        }

        return error;
    }

    protected SHHttpMethod createHttpMethod(String url) {
        return new SHHttpMethod(url, SHHttpMethod.GET);
    }

}
