package se.mitara.android.reseplaneraren.info.xml;

import java.io.Serializable;

/**
 * One traffic-information message. urgent is "True" for a message that opens its own screen, and
 * caseNo numbers the urgent ones.
 */
@SuppressWarnings("serial")
public class InfoMessage implements Serializable {
    public String text;
    public String urgent;
    public String caseNo;
}
