package se.mitara.android.reseplaneraren.info.xml;

import java.util.ArrayList;

/** The messages of one infomessage.asp answer, in the order sent. */
public class InfoMessages {
    private final ArrayList<InfoMessage> messages = new ArrayList<InfoMessage>();

    public ArrayList<InfoMessage> getMessages() {
        return messages;
    }
}
