package se.cytatia.bim.http.model.parser.partialparsers;

import se.cytatia.bim.http.model.parser.BimParserException;

/**
 * Reads a part of an answer that a BimParser has split, from a given field on. The subclass
 * returns the position after its last field, so the main parser goes on from there.
 */
public abstract class PartialBimParser {

	protected final String[] parameters;
	protected int parameterPosition;

	public PartialBimParser(int pos, String[] parameters) {
		this.parameterPosition = pos;
		this.parameters = parameters;
	}

	protected String parseField() throws BimParserException {
		if (parameterPosition >= parameters.length) {
			throw new BimParserException("No data to parse: " + getClass());
		}
		return parameters[parameterPosition++];
	}
}
