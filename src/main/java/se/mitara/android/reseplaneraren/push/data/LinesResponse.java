package se.mitara.android.reseplaneraren.push.data;

import java.util.ArrayList;

/** The answer of the pages of one subscription: its code (0 = ok), message and lines. */
public class LinesResponse {
    public int errorCode;
    public String errorMessage;
    public ArrayList<LineItem> lines = new ArrayList<LineItem>();
}
