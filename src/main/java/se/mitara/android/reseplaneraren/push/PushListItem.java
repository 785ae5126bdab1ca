package se.mitara.android.reseplaneraren.push;

import android.content.Context;

/** A row of the push screens' lists: a subscription or one of its lines. */
public abstract class PushListItem {
    public abstract String getTitle();

    public abstract String getSubtitle(Context context);

    public abstract String getFrom(Context context);

    public abstract String getTo(Context context);
}
