/*
 * Sends one HTTP request described by an SHHttpMethod through Apache HttpClient and returns the
 * executed SHRequest. execute picks a client, copies headers, cookies, URL, method, one kind of
 * payload and credentials from the method into the request, then runs it. With host verification
 * the client comes from getNewHttpClientV2, whose HTTPS sockets use the inner MySSLSocketFactory
 * with the platform's trusted CAs and BimHostVerifier, so only hostnames in its list get through.
 * Without it, getClient decides by whether a keystore stream was set, so setSSLKeystoreFile must
 * be called before execute to take effect.
 */
package se.cytatia.bim.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import se.cytatia.bim.util.AnalyticsTracker;

public class SHExecutor {

    private static final boolean DEBUG = false;
    protected static final String TAG = SHExecutor.class.getSimpleName();
    protected static final String HEADER_USER_AGENT = "User-Agent";
    protected static final String HEADER_X_MANUFACTURER = "X-MANUFACTURER";
    protected static final String HEADER_X_DEVICE_MODEL = "X-DEVICE-MODEL";
    protected static final String HEADER_X_CMCC = "X-CMCC";
    protected static final String HEADER_X_CMNC = "X-CMNC";
    protected static final String HEADER_X_MCC = "X-MCC";
    protected static final String HEADER_X_MNC = "X-MNC";
    protected static final String HEADER_X_LC = "X-LC";
    protected static final String HEADER_X_SDK_VER = "X_SDK_VER";
    protected static final String HEADER_CACHE_CONTROL = "Cache-Control";
    protected static final String HEADER_CACHE_CONTROL_VALUE = "no-transform";
    /**
     * Null until setSSLKeystoreFile is called; getClient reads it each time a client is built
     * without host verification.
     */
    private InputStream mKeyStore = null;
    /**
     * Overwritten by every execute call and read only within it, so it holds the method of the
     * most recent call.
     */
    private SHHttpMethod httpMethod;

    /**
     * Empty body, so every log call in execute builds its string and discards it.
     */
    protected void log(String text) {
    }

    public SHRequest execute(SHHttpMethod method, boolean withHostVerification) throws IOException {
        httpMethod = method;

        // Checked before any client is built, so a null URL fails with IllegalArgumentException
        // rather than inside HttpClient.
        if (this.httpMethod.getUrl() == null)
            throw new IllegalArgumentException("The URL in hbHttpMethod is null!");

        SHRequest request;
        // true gives a client whose HTTPS connections must pass certificate checks and the
        // BimHostVerifier host list; false defers to getClient.
        if(withHostVerification){
            request = new SHRequest(getDefaultHttpClientWithHostVerification());
        } else{
            request = new SHRequest(getClient());
        }

        //Add common headers
        addCommonHeaders(request);

        //Copy headers and cookies from the http method to the request
        addHeadersFromMethod(request, httpMethod);
        // Cookies go in as plain request headers after the method's own headers, in list order.
        addCookiesFromMethod(request, httpMethod);

        //Set the URL and the method on the request.
        log("requestUrl:" + httpMethod.getUrl());
        request.setUrl(httpMethod.getUrl());
        request.setMethod(httpMethod.getMethod());
        log("method: " + httpMethod.getMethod());

        // Only one payload is copied: params win over a POST body, which wins over a PUT body. A
        // method with both params and a post body sends only the params.
        if (httpMethod.getParams() != null) {
            List<NameValuePair> params = httpMethod.getParams();
            log("params" + params);
            request.addParams(params);
        } else if (httpMethod.getPostBody() != null) {
            HttpEntity entity = httpMethod.getPostBody();
            request.setPostBody(entity);
        } else if (httpMethod.getPutBody() != null) {
            HttpEntity entity = httpMethod.getPutBody();
            request.setPutBody(entity);
        }

        //Adds username and password to the request depending on whereas the username and password is set in the httpMethod.
        request.addCredentials(httpMethod.getUsernamePasswordCredentials());

        // An IOException from the request is rethrown, but an AssertionError is reported to
        // AnalyticsTracker and turns into a null return, so callers must check the result for
        // null.
        try {
            request.execute();
        } catch (Exception e) {
            throw e;
        } catch (java.lang.AssertionError error) {
            Exception e = new Exception(error);
            AnalyticsTracker.getInstance().reportException(e);
            request = null;
        }
        return request;
    }

    /**
     * A null header list adds nothing; each pair becomes one request header.
     */
    protected void addHeadersFromMethod(SHRequest request, SHHttpMethod httpMethod) {
        if (httpMethod.getHeaders() != null) {
            for (int i = 0; i < httpMethod.getHeaders().size(); i++) {
                NameValuePair header = httpMethod.getHeaders().get(i);
                request.addHeader(header.getName(), header.getValue());
            }
        }
    }

    protected void addCookiesFromMethod(SHRequest request, SHHttpMethod httpMethod) {
        if (httpMethod.getCookies() != null) {
            List<Header> cookie = httpMethod.getCookies();
            for (int i = 0; i < cookie.size(); i++) {
                request.addHeader(cookie.get(i));
            }
        }
    }
    /**
     * Empty here; it runs before the method's headers are copied, so headers added by an override
     * come first.
     */
    protected void addCommonHeaders(SHRequest request) {
    }

    protected DefaultHttpClient getClient() {
       // With a keystore stream set, a DefaultHttpClientSSL is built from it; otherwise a plain
       // DefaultHttpClient.
       return mKeyStore != null ? new DefaultHttpClientSSL(this.mKeyStore): new DefaultHttpClient();
    }

    public DefaultHttpClient getDefaultHttpClientWithHostVerification(){
       return getNewHttpClientV2();
    }

    public DefaultHttpClient getNewHttpClientV2() {

        DefaultHttpClient ret;

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store, which KeyStore requires before use;
            // trust decisions come from the trust managers set up in MySSLSocketFactory.
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(new BimHostVerifier());

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            // Plain HTTP on port 80 gets no TLS and no host check; only the https scheme on 443
            // uses the verifying factory.
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            ret = new DefaultHttpClient();
        }

        return ret;
    }

    /**
     * Built like getNewHttpClientV2 except that hostnames are checked with the library's
     * browser-compatible verifier, which matches the host against the certificate instead of a
     * fixed list.
     */
    public HttpClient getNewHttpClient() {

        DefaultHttpClient ret;

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            ret = new DefaultHttpClient();
        }

        return ret;
    }

    public class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Validate server certificates against the system's trusted CAs
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Wraps an already connected socket in TLS from this context, then runs the factory's
            // hostname verifier; if the check fails its SSLException propagates and the socket is
            // not returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same context, for the connection code to
            // connect afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * The stream is stored, not read here; it is handed to DefaultHttpClientSSL on each later
     * getClient call.
     */
    public void setSSLKeystoreFile(InputStream keyStore) {
        this.mKeyStore = keyStore;
    }
}
