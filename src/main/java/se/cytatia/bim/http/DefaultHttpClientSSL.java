/*
 * HTTP client whose connection manager serves plain http on port 80 and https on port 443, with
 * https checking server certificates only against the keystore stream passed in.
 */
package se.cytatia.bim.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

import se.cytatia.bim.util.AnalyticsTracker;

/**
 * An HTTP client whose https connections trust the certificates of the app's own keystore
 * (raw/keystore: a PKCS12 trust store without a password).
 */
public class DefaultHttpClientSSL extends DefaultHttpClient {

    private final InputStream mKeystore;

    public DefaultHttpClientSSL(InputStream keystore) {
        mKeystore = keystore;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // The stream is read once, when the manager is created; if loading or socket setup
            // throws, the error is reported to analytics and only the http scheme is registered.
            trusted.load(mKeystore, null);
            registry.register(new Scheme("https", new SSLSocketFactory(trusted), 443));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
        // SingleClientConnManager holds one connection at a time for this client.
        return new SingleClientConnManager(getParams(), registry);
    }
}
