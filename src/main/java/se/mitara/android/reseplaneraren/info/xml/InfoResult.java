package se.mitara.android.reseplaneraren.info.xml;

/** The infomessage.asp answer; messages stays null when the answer holds no Messages element. */
public class InfoResult {
    public InfoMessages messages;
}
