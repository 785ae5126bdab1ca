package se.cytatia.bim.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicNameValuePair;

public class SHHttpMethod {

    //Http methods.
    //GET and POST are the main ones, PUT and DELETE are also available.
    public static String POST = "POST";
    public static String GET = "GET";
    public static String PUT = "PUT";
    public static String DELETE = "DELETE";

    //Fields for the http method.
    private String url = null;
    private String method = null;
    private List<NameValuePair> params = null;
    private List<NameValuePair> headers = null;
    private List<Header> cookies = null;
    private HttpEntity postBody = null;
    private HttpEntity putBody = null;
    private UsernamePasswordCredentials mCredentials = null;
    private AuthScope mAuthScope = null;

    /**
     * Constructor to create an object that consists of all information needed to execute a http
     * method.
     *
     * @param url the complete URL with parameters in query string.
     * @param method the HTTP method to use (GET or POST).
     */
    public SHHttpMethod(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Set the username and password to use in the request.
     * 
     * @param username the username to set.
     * @param password the password to set.
     */
    public void setUsernamePasswordCredentials(String username, String password) {
        mCredentials = new UsernamePasswordCredentials(username, password);
    }

    /**
     * Get the username and password to authenticate request.
     * 
     * @return a credential that contains the username and the password.
     */
    public UsernamePasswordCredentials getUsernamePasswordCredentials() {
        return mCredentials;
    }

    /**
     * Set up a scope for authentication. See AbstractHttpClient for more details.
     * 
     * @param host hostname/IP of the server being authenticated to.
     * @param port port of the server being authenticated to.
     */
    public void setAuthScope(String host, int port) {
        mAuthScope = new AuthScope(host, port);
    }

    /**
     * Get authentication scope.
     * 
     * @return the AuthScope object containing host name and port.
     */
    public AuthScope getAuthScope() {
        return mAuthScope;
    }

    /**
     * Return the URL to call.
     * 
     * @return the url as a string.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the URL to call.
     * 
     * @param url the url to set;
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Return the method to use.
     * 
     * @return the method to use (POST, GET, etc).
     */
    public String getMethod() {
        return method;
    }

    /**
     * Set the method.
     * 
     * @param method the method to set.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Return a name value list with parameters.
     * 
     * @return a name value list with parameters (for POST and GET).
     */
    public List<NameValuePair> getParams() {
        return params;
    }

    /**
     * Set (replace) the name value pair list.
     * 
     * @param params a list with all name value pairs.
     */
    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    /**
     * Add a parameter.
     * 
     * @param name name of the parameter key.
     * @param value value of the parameter.
     */
    public void addParam(String name, String value) {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        params.add(new BasicNameValuePair(name, value));
    }

    /**
     * Get http headers to set (for both POST and GET).
     * 
     * @return a list name-value headers that will be added to the requests header list.
     */
    public List<NameValuePair> getHeaders() {
        return headers;
    }

    /**
     * Set a list of headers to be used in the request.
     * 
     * @param headers and all name-value header objects.
     */
    public void setHeaders(List<NameValuePair> headers) {
        this.headers = headers;
    }

    /**
     * Add another header to the request.
     * 
     * @param name name of new header attribute.
     * @param value value of header.
     */
    public void addHeaders(String name, String value) {
        if (headers == null) {
            headers = new ArrayList<NameValuePair>();
        }
        headers.add(new BasicNameValuePair(name, value));
    }

    /**
     * Return a list with cookie headers.
     * 
     * @return a list with cookie headers (for both POST and GET).
     */
    public List<Header> getCookies() {
        return cookies;
    }

    /**
     * Set a list of cookie headers.
     * 
     * @param cookies a list with all cookie headers.
     */
    public void setCookies(List<Header> cookies) {
        this.cookies = cookies;
    }

    /**
     * Add a cookie to the HTTP request.
     * 
     * @param header the cookie header.
     */
    public void addCookies(Header header) {
        if (cookies == null) {
            cookies = new ArrayList<Header>();
        }
        cookies.add(header);
    }

    /**
     * Returns the POST body as a <code>HttpEntity</code> object to be able to handle large files. To
     * make it work you need to set method to <code>SHHttpMethod.POST</code> when creating the object.
     * 
     * @return a HttpEntity object that contains the POST body.
     */
    public HttpEntity getPostBody() {
        return postBody;
    }

    /**
     * Sets the POST body as a <code>HttpEntity</code> object to be able to handle large files. To
     * make it work you need to set method to <code>SHHttpMethod.POST</code> when creating the object.
     * 
     * @param postBody the POST body.
     */
    public void setPostBody(HttpEntity postBody) {
        this.postBody = postBody;
    }

    /**
     * Returns the PUT body as a <code>HttpEntity</code> object to be able to handle large files. To
     * make it work you need to set method to <code>SHHttpMethod.PUT</code> when creating the object.
     * 
     * @return a HttpEntity object that contains the PUT body.
     */
    public HttpEntity getPutBody() {
        return putBody;
    }

    /**
     * Sets the PUT body as a <code>HttpEntity</code> object to be able to handle large files. To
     * make it work you need to set method to <code>SHHttpMethod.PUT</code> when creating the object.
     * 
     * @param putBody the PUT body.
     */
    public void setPutBody(HttpEntity putBody) {
        this.putBody = putBody;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sbString = new StringBuffer();
        sbString.append("\nhbHttpMethod{");
        sbString.append(url + ", " + method + ", ");
        if (postBody != null) {
            sbString.append(postBody + ", ");
        }
        if (putBody != null) {
            sbString.append(putBody + ", ");
        }
        if (params != null) {
            for (NameValuePair param : params) {
                sbString.append(param.getName() + ": " + param.getValue() + ", ");
            }
        }
        if (headers != null) {
            for (NameValuePair param : headers) {
                sbString.append(param.getName() + ": " + param.getValue() + ", ");
            }
        }
        if (cookies != null) {
            for (Header cookie : cookies) {
                sbString.append(cookie.getName() + ": " + cookie.getValue() + ", ");
            }
        }
        sbString.append("}");
        return sbString.toString();
    }

}
