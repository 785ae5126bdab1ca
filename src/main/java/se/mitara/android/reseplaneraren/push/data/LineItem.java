/*
 * Holds one departure's fields as parsed strings and formats them for the push lists. The subtitle
 * joins the departure time and the formatted from and to texts, separated by spaces.
 */
package se.mitara.android.reseplaneraren.push.data;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.push.PushListItem;

/** A departure of a subscription: a line leaving the subscription's start toward its end. */
@SuppressWarnings("serial")
public class LineItem extends PushListItem implements Serializable {
    public String id;
    public String name;
    public String from;
    public String to;
    public String depTime;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSubtitle(Context context) {
        // A field that was never set prints as "null" in the subtitle.
        return depTime + " " + getFrom(context) + " " + getTo(context);
    }

    @Override
    public String getFrom(Context context) {
        // The stop name fills the format argument of the subscription_from string resource.
        return context.getString(R.string.subscription_from, from);
    }

    @Override
    public String getTo(Context context) {
        return context.getString(R.string.subscription_to, to);
    }
}
