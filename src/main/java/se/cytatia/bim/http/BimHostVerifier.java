package se.cytatia.bim.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class BimHostVerifier extends AbstractVerifier {

	// Hostnames in this list will not be restricted to the host specified by the certificate
	String[] allowHost = { "mb.transit.example" };

	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {

		for (int i = 0; i < allowHost.length; i++)
			if (host.equals(allowHost[i])) {
				return;
			}
		// If we're not allowing access for the host, throw exception
		throw new SSLException(host);
	}

}
