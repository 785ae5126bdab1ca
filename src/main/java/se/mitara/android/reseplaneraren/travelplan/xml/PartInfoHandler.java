package se.mitara.android.reseplaneraren.travelplan.xml;

/** SAX handler for the outer document of journeypath.asp: Code and Message. */
public class PartInfoHandler extends TextElementHandler {
	private PartInfo result;

	public PartInfo getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = new PartInfo();
	}

	@Override
	protected void end(String name, String text) {
		if ("Code".equals(name)) {
			result.resultCode = text;
		} else if ("Message".equals(name)) {
			result.message = text;
		}
	}
}
