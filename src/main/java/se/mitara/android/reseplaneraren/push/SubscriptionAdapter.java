/*
 * Adapts a list of PushListItem rows to a list view and reuses recycled row views. Subclasses
 * change only what a row's button does, by overriding remove. The list is held, not copied, so
 * each getView shows what the caller's list holds at that moment.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;

/**
 * Lists subscriptions: title, subtitle and a remove button, which hands the row to
 * PushActivity.unsubscribe.
 */
public class SubscriptionAdapter extends BaseAdapter {
    protected final Activity activity;
    private final ArrayList<? extends PushListItem> items;

    public SubscriptionAdapter(Activity activity, ArrayList<? extends PushListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public ArrayList<? extends PushListItem> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they shift when an earlier row is removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.push_list_item, parent, false);
        }
        final PushListItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.text)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.subtitle)).setText(item.getSubtitle(activity));
        // The listener is set again on every bind, so a recycled view acts on the item it shows
        // now and not on the one it first showed. The view with id refresh is the remove button.
        convertView.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remove(item);
            }
        });
        return convertView;
    }

    /**
     * The casts require a PushActivity and SubscriptionInfo rows; LineAdapter overrides this
     * method for lines.
     */
    protected void remove(PushListItem item) {
        ((PushActivity) activity).unsubscribe((SubscriptionInfo) item);
    }
}
