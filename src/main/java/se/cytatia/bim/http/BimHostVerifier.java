package se.cytatia.bim.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class BimHostVerifier extends AbstractVerifier {

	// Only hostnames in this list are accepted, each with a certificate issued for it
	String[] allowHost = { "mb.transit.example" };

	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {

		for (int i = 0; i < allowHost.length; i++)
			if (host.equals(allowHost[i])) {
				verify(host, cns, subjectAlts, false);
				return;
			}
		// If we're not allowing access for the host, throw exception
		throw new SSLException(host);
	}

}
