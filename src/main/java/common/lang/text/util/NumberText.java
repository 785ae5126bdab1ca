package common.lang.text.util;

/**
 * Tests on number texts.
 */
public class NumberText {

	/** True for an optional minus sign followed by one or more digits, e.g. "-12" or "3". */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("-?\\d+");
	}
}
