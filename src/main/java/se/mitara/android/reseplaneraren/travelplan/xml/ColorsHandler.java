/*
 * Builds a ColorsResult from the colors page's XML through TextElementHandler's start and end
 * callbacks. A LineColor opens at each LineColor start tag, gathers its two colours and line type
 * names from its children's end tags, and joins the result at its own end tag.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.Color;

/**
 * SAX handler for colors.asp: LineColor elements, each with Color and SecondColor ("#RRGGBB") and
 * LineTypes/LineType names.
 */
public class ColorsHandler extends TextElementHandler {
	private ColorsResult result;
	private LineColor lineColor;

	public ColorsResult getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		// A new result per document, so a reused handler does not carry over old colours.
		result = new ColorsResult();
	}

	@Override
	protected void start(String name) {
		if ("LineColor".equals(name)) {
			lineColor = new LineColor();
		}
	}

	@Override
	protected void end(String name, String text) {
		if ("LineColor".equals(name)) {
			result.lineColors.add(lineColor);
		} else if ("Color".equals(name)) {
			// Color.parseColor throws IllegalArgumentException for text it can't read, which ends
			// the parse.
			lineColor.color = Color.parseColor(text);
		} else if ("SecondColor".equals(name)) {
			lineColor.secondColor = Color.parseColor(text);
		} else if ("LineType".equals(name)) {
			lineColor.lineTypes.add(text);
		}
	}
}
