/*
 * Fills a list of stored cards: the base adapter inflates or reuses each row, then setCardText
 * overwrites the row's text view with the card's name and masked number on two lines.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * Lists stored cards; each row shows the card's name and masked number in the given text view.
 */
public class CreditCardListAdapter extends ArrayAdapter<CreditCardInfo> {
    private final int textViewId;

    public CreditCardListAdapter(Context context, int layout, int textViewId, ArrayList<CreditCardInfo> cards) {
        super(context, layout, textViewId, cards);
        this.textViewId = textViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setCardText(position, super.getView(position, convertView, parent));
    }

    /**
     * Shared with the spinner subclass for its drop-down rows; the row must contain the textViewId
     * view that was given to the constructor.
     */
    protected View setCardText(int position, View row) {
        final CreditCardInfo card = getItem(position);
        ((TextView) row.findViewById(textViewId)).setText(card.getName() + "\n" + card.getCreditCardMaskedNumber());
        return row;
    }
}
