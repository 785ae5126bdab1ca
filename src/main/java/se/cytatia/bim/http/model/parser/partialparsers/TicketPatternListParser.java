package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.model.parser.BimParserException;

public class TicketPatternListParser extends PartialBimParser {

	public TicketPatternListParser(int pos, String[] parameters) {
		super(pos, parameters);
	}

	/**
	 * Reads a pattern count, then per pattern: a color count and that many 24-bit RGB colors
	 * (decimal), the animation direction (ordinal), and the valid start and end (UTC ms).
	 */
	public int parseTicketPatternList(List<TicketPattern> listToFill) throws BimParserException {
		int numberOfPatterns = Integer.parseInt(parseField());
		for (int i = 0; i < numberOfPatterns; i++) {
			TicketPattern pattern = new TicketPattern();
			int numberOfColors = Integer.parseInt(parseField());
			for (int j = 0; j < numberOfColors; j++) {
				pattern.addColor(Integer.parseInt(parseField()));
			}
			pattern.setAnimationDirection(Integer.parseInt(parseField()));
			long start = Long.parseLong(parseField());
			long end = Long.parseLong(parseField());
			pattern.setValidTime(new ValidTime(start, end));
			listToFill.add(pattern);
		}
		return parameterPosition;
	}
}
