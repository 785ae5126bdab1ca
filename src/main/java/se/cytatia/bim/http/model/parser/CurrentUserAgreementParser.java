/*
 * Reads one integer field after the success status, the current user agreement version, and
 * getData returns it boxed; it stays 0 until a parse succeeds.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class CurrentUserAgreementParser extends BimParser{

	private int version = 0;
	public CurrentUserAgreementParser () {
		super();
	}
	
	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		version = Integer.parseInt(parseString());
		return null;
	}
	
	@Override
	public Object getData()
	{
		return version;
	}
}
