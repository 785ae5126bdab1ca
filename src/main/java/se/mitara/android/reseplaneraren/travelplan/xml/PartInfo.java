package se.mitara.android.reseplaneraren.travelplan.xml;

/** The result code ("0" = OK) and message of a journey path answer. */
public class PartInfo {
	public String resultCode = "0";
	public String message;
}
