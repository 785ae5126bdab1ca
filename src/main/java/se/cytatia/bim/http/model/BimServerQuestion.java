/*
 * Sends a form-encoded POST to the shared server URL and hands the response body to a supplied
 * parser. The constructor adds fixed protocol fields to the caller's parameter list.
 * sendMessageBlocking then runs the request through runTask, checks it with checkResponse, and
 * either returns the parser's error or stores the parser's data in mData.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimServerQuestion extends HttpRequestModel {

    private BimParser mResponseParser;
    private List<NameValuePair> mParams;

    public BimServerQuestion(BimParser parser, List<NameValuePair> params, InputStream keystoreFile) {
        mResponseParser = parser;
        mParams = params;
        setSSLKeystoreFile(keystoreFile);
        // These fields are added to the list passed in, so the caller's list changes and must be
        // modifiable; passing the same list to a second question would add the fields twice.
        mParams.add(new BasicNameValuePair("z", String.valueOf(18)));
        mParams.add(new BasicNameValuePair("l", Localizer.getLanguage()));
        mParams.add(new BasicNameValuePair("a", "A"));
        mParams.add(new BasicNameValuePair("v", "5.4.0"));
    }

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public SHError sendMessageBlocking() {
        SHError error = null;
        SHHttpMethod httpMethod = createHttpMethod();

        if (httpMethod == null) {
            error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        } else {
            SHRequest response = runTask(httpMethod);
            if (response == null || !checkResponse(response)) {
                error = getError();
            } else {
                // A non-null result from the parser is the error the server reported; the body
                // stream is consumed only when parsing returns no error.
                bimError = mResponseParser.parseData(response.getResponseStream());

                if (bimError != null) {
                    error = bimError;
                } else {
                    mData = mResponseParser.getData();
                    response.closeResponseStream();
                }
            }
        }
        return error;
    }

    private SHHttpMethod createHttpMethod() {

        StringBuffer urlToCall = new StringBuffer();
        urlToCall.append(getUrl());

        SHHttpMethod httpMethod = new SHHttpMethod(urlToCall.toString(), SHHttpMethod.POST);

        try {
            // The pairs are encoded as a form body. If the encoding is unsupported, the exception
            // is reported and the POST goes out without a body.
            HttpEntity postEntity = new UrlEncodedFormEntity(mParams);
            httpMethod.setPostBody(postEntity);
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.getInstance().reportException(e);
        }

        return httpMethod;
    }

}
