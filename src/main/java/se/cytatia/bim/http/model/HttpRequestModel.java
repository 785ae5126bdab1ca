/*
 * Base class for request models: subclasses build an SHHttpMethod, run it with runTask, validate
 * the result with checkResponse and read failures through getError. runTask runs the request on a
 * new SHExecutor, with an SSL keystore when one is still reachable, and on failure retries once
 * with the other HTTP client. The server endpoint and the client choice are static, so every model
 * instance shares them. The parameter setters replace the stored values rather than merge them.
 */
package se.cytatia.bim.http.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHExecutor;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public abstract class HttpRequestModel {

    private SHExecutor task;
    /**
     * A weak reference, so the keystore stream can be collected; once it has been, runTask runs
     * without a keystore.
     */
    private Reference<InputStream> mWeakRef = null;
    protected Object mData;
    private SHError error = null;
    /**
     * Built when the class loads, from the server URL; until updateUrl is called after that URL
     * changes, models keep calling the old endpoint.
     */
    private static String url = BimConstants.getInstance().getServerUrl() + "Konverter.ashx";
    /**
     * Static and flipped by runTask on failure, so once any instance switches clients, every later
     * request from any model starts with the other client.
     */
    private static boolean useDefaultHttpClient = true;
    protected SHError bimError;

    protected Object data2;

    private String[] mParams;
    private List<NameValuePair> paramsList;

    public abstract Object getData();

    public SHError sendMessageBlocking() {
        return bimError;
    }

    public SHRequest runTask(SHHttpMethod httpMethod) {
        // Cleared so that an error from an earlier call on this model does not carry into this
        // one.
        error = null;
        InputStream keystoreFile = null;
        SHRequest resultFromServer = null;
        if (mWeakRef != null) {
            keystoreFile = mWeakRef.get();
        }
        task = new SHExecutor();
        if (keystoreFile != null) {
            task.setSSLKeystoreFile(keystoreFile);
        }
        try {
            resultFromServer = task.execute(httpMethod, useDefaultHttpClient);
        } catch (Exception firstAttempt) {
            // Retry once with the other HTTP client
            useDefaultHttpClient = !useDefaultHttpClient;
            try {
                resultFromServer = task.execute(httpMethod, useDefaultHttpClient);
            } catch (SSLException ssle) {
                // If the retry fails with an SSL error, the flag goes back to its earlier value
                // and no error is stored, so getError then supplies the default communication
                // error.
                useDefaultHttpClient = !useDefaultHttpClient;
            } catch (Exception e) {
                // Any other failure on the retry is reported and stored as the default
                // communication error; resultFromServer stays null in both failure cases.
                AnalyticsTracker.getInstance().reportException(e);
                setDefaultErrorMsg();
            }
        }
        return resultFromServer;
    }

    private void setDefaultErrorMsg() {
        error = new SHError("0", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
    }

    public void setSSLKeystoreFile(InputStream keystoreFile) {
        mWeakRef = new WeakReference<InputStream>(keystoreFile);
    }

    /**
     * Returns the stored error or, when none is stored, creates and keeps the default one, so
     * callers never get null.
     */
    public SHError getError() {
        if (error == null) {
            setDefaultErrorMsg();
        }
        return error;
    }

    protected void setError(SHError error) {
        this.error = error;
    }

    public static void updateUrl() {
        url = BimConstants.getInstance().getServerUrl() + "Konverter.ashx";
    }

    protected String getUrl() {
        return url;
    }

    public JSONArray getAsJSON(InputStream inputStream) throws IOException, JSONException {
        StringBuilder result = new StringBuilder();
        // Reads with the platform default charset, and readLine strips the line breaks before the
        // lines are joined.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        return new JSONArray(result.toString());
    }

    public JSONObject getJSONObject(InputStream inputStream) throws IOException, JSONException {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        return new JSONObject(result.toString());
    }

    /**
     * Replaces the array; because getParams locks on the same object, a reader on another thread
     * sees the latest array.
     */
    public void addParams(String... strings) {
        synchronized (this) {
            mParams = null;
            mParams = strings;
        }
    }

    public String[] getParams() {
        synchronized (this) {
            return mParams;
        }
    }

    public void addBuilderParams(List<NameValuePair> params) {
        synchronized (this) {
            paramsList = null;
            paramsList = params;
        }
    }

    public List<NameValuePair> getParamList() {
        synchronized (this) {
            return paramsList;
        }
    }

    @SuppressWarnings("static-access")
    protected boolean checkResponse(SHRequest response) {
        boolean isOkStatus = true;

        // A missing body fails the check even with status 200, giving an error with a null
        // message. Any status other than 200 fails through the error message: a 500 with a body
        // gives an SHError with code "500" and the status line as its message.
        if (response.getResponseStream() == null) {
            isOkStatus = false;
            setError(new SHError(String.valueOf(response.getResponseCode()), response.getErrorMessage()));
        } else if (response.getErrorMessage() != null) {
            isOkStatus = false;
            setError(new SHError(String.valueOf(response.getResponseCode()), response.getErrorMessage()));
        }
        return isOkStatus;
    }

}
