/*
 * Feeds a list of PriceInfo entries to a list view as one row per entry, with the price type above
 * the price and its currency; no row can be selected.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;

public class PriceInfoAdapter extends BaseAdapter implements ListAdapter {

    Context context;
    ArrayList<PriceInfo> priceInfos;
    private LayoutInflater inflater;
    
    /**
     * The list is held by reference, not copied, and the inflater is made once here for all rows.
     */
    public PriceInfoAdapter(Context context, ArrayList<PriceInfo> priceInfos) {
        this.context = context;
        this.priceInfos = priceInfos;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return priceInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return priceInfos.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceInfo row = (PriceInfo) getItem(position);
        View view;
        // A recycled row is reused as it is; both text fields are overwritten below, so no old
        // text remains.
        if (convertView == null)
            view = inflater.inflate(R.layout.simple_list_item_1, null);
        else
            view = convertView;
        TextView t1 = (TextView) view.findViewById(android.R.id.text1);
        TextView t2 = (TextView) view.findViewById(android.R.id.text2);
        t1.setText(row.priceType);
        t2.setText(row.getPriceWithCurrency());

        return view;
    }

    /**
     * This and isEnabled both return false, so every row is plain information that cannot be
     * selected.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
