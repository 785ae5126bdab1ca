/*
 * Collects form parameters in insertion order. Each append creates a new pair, and getList hands
 * out the builder's own list.
 */
package se.cytatia.bim.util.datastructure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Builds an ordered form parameter list; a name may repeat. The list stays mutable. */
public class NameValuePairListBuilder {

    private final List<NameValuePair> mList = new ArrayList<NameValuePair>();

    private NameValuePairListBuilder() {
    }

    /**
     * The constructor is private, so this factory is the only way to get a builder.
     */
    public static NameValuePairListBuilder createBuilder() {
        return new NameValuePairListBuilder();
    }

    public NameValuePairListBuilder append(String name, String value) {
        mList.add(new BasicNameValuePair(name, value));
        return this;
    }

    public List<NameValuePair> getList() {
        // This returns the live list, not a copy, so later appends also show up in a list already
        // handed out.
        return mList;
    }
}
