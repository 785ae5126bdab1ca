/*
 * Posts an update-phone-number message to the shared server URL as a form and parses the reply
 * with UpdatePhoneNumberParser. Callers first store four strings with addParams, which
 * createHttpMethod sends as p0 to p3 next to fixed protocol, device and OS fields.
 * sendMessageBlocking runs the request and checks it, then returns the parser's error, or null
 * with the parsed data stored in mData.
 */
package se.cytatia.bim.http.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimNetworkMessages;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.UpdatePhoneNumberParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberModel extends HttpRequestModel {

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public SHError sendMessageBlocking() {
        SHError error = null;
        SHRequest response = runTask(createHttpMethod());

        if (response == null || !checkResponse(response)) {
            error = getError();
        } else {
            UpdatePhoneNumberParser parser = new UpdatePhoneNumberParser(response.getResponseStream());
            // The parser receives the status code as well as the body stream; the stream is
            // consumed only when the parser reports no error.
            bimError = parser.parseData(response.getResponseCode());
            if (bimError != null) {
                error = bimError;
            } else {
                mData = parser.getData();
                response.closeResponseStream();
            }
        }
        return error;

    }

    protected SHHttpMethod createHttpMethod() {

        // Must hold at least four strings. With fewer, or with none set, the indexing below throws
        // inside the try; the exception is reported and the POST is sent without a body.
        String[] params = getParams();

        StringBuffer urlToCall = new StringBuffer();
        urlToCall.append(getUrl());

        SHHttpMethod httpMethod = new SHHttpMethod(urlToCall.toString(), SHHttpMethod.POST);
        try {
            List<NameValuePair> formParams = new ArrayList<NameValuePair>(2);
            // Field "m" names the server operation. The next four repeat the fixed fields that
            // BimServerQuestion adds, and "u" and "o" carry the phone model and OS version.
            formParams.add(new BasicNameValuePair("m", BimNetworkMessages.UPDATE_PHONE_NUMBER));
            formParams.add(new BasicNameValuePair("z", String.valueOf(18)));
            formParams.add(new BasicNameValuePair("l", Localizer.getLanguage()));
            formParams.add(new BasicNameValuePair("a", "A"));
            formParams.add(new BasicNameValuePair("v", "5.4.0"));
            formParams.add(new BasicNameValuePair("u", BimConstants.PHONE_MODEL));
            formParams.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));
            formParams.add(new BasicNameValuePair("p0", params[0]));
            formParams.add(new BasicNameValuePair("p1", params[1]));
            formParams.add(new BasicNameValuePair("p2", params[2]));
            formParams.add(new BasicNameValuePair("p3", params[3]));

            HttpEntity postEntity = new UrlEncodedFormEntity(formParams);
            httpMethod.setPostBody(postEntity);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }

        return httpMethod;
    }
}
