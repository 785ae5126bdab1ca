/*
 * Wraps one Apache HttpClient call. Callers set a URL, a method name, parameters, headers, an
 * optional body and credentials, then call execute, which builds a fresh GET, POST, PUT or DELETE
 * request on the shared client and stores the outcome. After execute, the getters give the status
 * code, an error message for any status other than 200, and the response body stream;
 * closeResponseStream then consumes the stored entity. Query parameters are appended only for GET
 * and DELETE, while POST and PUT send just their body entity. The static getCookieHeader builds a
 * Cookie request header that can be passed to addHeader.
 */
package se.cytatia.bim.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each execute builds a new request object of the chosen kind and keeps it in a field, so a later
 * call with a different method leaves the earlier request fields in place.
 */
public class SHRequest {
    /**
     * Only this exact status counts as success in handleResponse, so 201 or 204 also set an error
     * message.
     */
    private static final int RESPONSE_CODE_OK = 200;
    private String method;
    private String url;
    private HttpGet getRequest;
    private HttpPost postRequest;
    private HttpPut putRequest;
    private HttpDelete deleteRequest;

    private HttpEntity postBody;
    private HttpEntity putBody;
    /**
     * Name/value pairs that getUrlWithParams appends to the URL; POST and PUT never read them.
     */
    private List<NameValuePair> params;
    /**
     * Headers given as a name and a value; every builder adds these before the Header objects in
     * headers.
     */
    private List<NameValuePair> nvpHeaders;
    private List<Header> headers;
    private DefaultHttpClient httpClient;

    private InputStream responseStream;
    /**
     * Stays 0 until a response has been handled, so a call that fails or uses an unknown method
     * name leaves this unchanged.
     */
    private int responseCode = 0;
    private String errorMessage;

    private UsernamePasswordCredentials userPassCredentials;

    /**
     * Kept so closeResponseStream can consume the body after the caller has read responseStream.
     */
    private HttpEntity responseStreamEntity = null;
    private List<Cookie> cookies;

    public SHRequest(DefaultHttpClient httpClient) {
        this.httpClient = httpClient;
        params = new ArrayList<NameValuePair>();
        nvpHeaders = new ArrayList<NameValuePair>();
        headers = new ArrayList<Header>();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public HttpEntity getPostBody() {
        return postBody;
    }

    public void setPostBody(HttpEntity postBody) {
        this.postBody = postBody;
    }

    public HttpEntity getPutBody() {
        return putBody;
    }

    public void setPutBody(HttpEntity putBody) {
        this.putBody = putBody;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    /**
     * Replaces the list instead of appending to it, so pairs added earlier with addParam are
     * dropped; a null list means no query parameters.
     */
    public void addParams(List<NameValuePair> params) {
        this.params = params;
    }

    public void addHeader(String name, String value) {
        nvpHeaders.add(new BasicNameValuePair(name, value));
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    public void addCredentials(UsernamePasswordCredentials userPassCredentials) {
        this.userPassCredentials = userPassCredentials;
    }

    public void execute() throws IOException {
        try {
            HttpResponse response = null;
            // The credentials go on the shared client's provider, scoped to the URL's host on any
            // port, so they stay set for later requests made with the same client.
            if (userPassCredentials != null) {
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(URI.create(url).getHost(), AuthScope.ANY_PORT), userPassCredentials);
            }

            // Method names match ignoring case, so "get" works like "GET"; any other name sends
            // nothing and leaves the response fields as they were.
            if (method.compareToIgnoreCase("GET") == 0) {
                response = doGet();
            } else if (method.compareToIgnoreCase("POST") == 0) {
                response = doPost();
            } else if (method.compareToIgnoreCase("PUT") == 0) {
                response = doPut();
            } else if (method.compareToIgnoreCase("DELETE") == 0) {
                response = doDelete();
            }

            if (response != null) {
                handleResponse(response);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private void handleResponse(HttpResponse response) throws IOException {
        // A non-200 status stores the status line, for example "HTTP/1.1 404 Not Found", as the
        // error message; the body stream is still kept.
        responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != RESPONSE_CODE_OK) {
            errorMessage = response.getStatusLine().toString();
        } else {
            errorMessage = null;
        }

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            responseStream = entity.getContent();
        } else {
            responseStream = null;
        }
        responseStreamEntity = entity;
    }

    private HttpResponse doGet() throws IOException {
        // GET carries its parameters in the query string, unlike doPost, which builds from the
        // bare url.
        getRequest = new HttpGet(getUrlWithParams());
        if (nvpHeaders != null) {
            for (NameValuePair header : nvpHeaders) {
                getRequest.addHeader(header.getName(), header.getValue());
            }
        }
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                getRequest.addHeader(headers.get(i));
            }
        }

        return httpClient.execute(getRequest);
    }

    private HttpResponse doPost() throws IOException {
        // Pairs added with addParam are not sent here; a POST form must be supplied as postBody.
        postRequest = new HttpPost(url);

        if (nvpHeaders != null) {
            for (NameValuePair header : nvpHeaders) {
                postRequest.addHeader(header.getName(), header.getValue());
            }
        }
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                postRequest.addHeader(headers.get(i));
            }
        }

        // Without a body the POST is sent with no entity.
        if (postBody != null) {
            postRequest.setEntity(postBody);
        }

        return httpClient.execute(postRequest);
    }

    private HttpResponse doPut() throws IOException {
        putRequest = new HttpPut(url);

        if (nvpHeaders != null) {
            for (NameValuePair header : nvpHeaders) {
                putRequest.addHeader(header.getName(), header.getValue());
            }
        }
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                putRequest.addHeader(headers.get(i));
            }
        }

        if (putBody != null) {
            putRequest.setEntity(putBody);
        }

        return httpClient.execute(putRequest);
    }

    private HttpResponse doDelete() throws IOException {
        // Like GET, DELETE sends its parameters in the query string.
        deleteRequest = new HttpDelete(getUrlWithParams());

        if (nvpHeaders != null) {
            for (NameValuePair header : nvpHeaders) {
                deleteRequest.addHeader(header.getName(), header.getValue());
            }
        }
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                deleteRequest.addHeader(headers.get(i));
            }
        }

        return httpClient.execute(deleteRequest);
    }

    /**
     * The first param is joined with "?" and the rest with "&". If the URL already has a "?",
     * every param uses "&". For example, "/x" with a=1 and b=2 gives "/x?a=1&b=2". Names and
     * values are URL-encoded as UTF-8, so "a b" is sent as "a+b".
     */
    private String getUrlWithParams() throws IOException {
        StringBuffer unescapedParamsUrl = new StringBuffer();
        unescapedParamsUrl.append(getUrl());
        if (params != null) {
            for (NameValuePair parameter : params) {
                String encodedParam = URLEncoder.encode(parameter.getName(), "UTF-8") + "="
                        + URLEncoder.encode(parameter.getValue(), "UTF-8");
                // The test looks at the URL built so far, so after the first parameter adds "?"
                // each following one takes "&".
                if (unescapedParamsUrl.toString().contains("?")) {
                    unescapedParamsUrl.append("&" + encodedParam);
                } else {
                    unescapedParamsUrl.append("?" + encodedParam);
                }
            }
        }

        return unescapedParamsUrl.toString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public InputStream getResponseStream() {
        return responseStream;
    }

    /**
     * Consuming the entity finishes its content so the client can release the connection; an
     * IOException from this is ignored. It needs an entity stored by a handled response.
     */
    public void closeResponseStream() {
        try {
            responseStreamEntity.consumeContent();
        } catch (IOException e) {
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /**
     * Formats one name/value cookie with the browser-compatible spec. formatCookies returns a list
     * of headers, and the single cookie yields one, read at index 0. For example, "sid" and "42"
     * give a Cookie header with the value "sid=42".
     */
    public static Header getCookieHeader(String name, String value) {
        CookieSpecBase cSB = new BrowserCompatSpec();
        List<Cookie> cookieList = new ArrayList<Cookie>();
        BasicClientCookie bcc = new BasicClientCookie(name, value);
        cookieList.add(bcc);

        return cSB.formatCookies(cookieList).get(0);
    }
}
