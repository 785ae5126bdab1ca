package se.mitara.android.reseplaneraren.push;

import android.app.Activity;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.push.data.LineItem;

/** Lists the lines of one subscription; the remove button hands the row to PushDetailActivity.removeLine. */
public class LineAdapter extends SubscriptionAdapter {

    public LineAdapter(Activity activity, ArrayList<? extends PushListItem> items) {
        super(activity, items);
    }

    @Override
    protected void remove(PushListItem item) {
        ((PushDetailActivity) activity).removeLine((LineItem) item);
    }
}
