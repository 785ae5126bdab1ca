/*
 * Spinner version of the card list: the closed spinner uses viewLayout and the open list uses
 * dropDownLayout, and both go through setCardText so each row shows the name and masked number
 * instead of the card's toString text.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * The card list of the purchase screen's payment spinner, with its own drop-down row.
 */
public class CreditCardSpinnerAdapter extends CreditCardListAdapter {

    public CreditCardSpinnerAdapter(Context context, int viewLayout, int dropDownLayout, int textViewId,
            ArrayList<CreditCardInfo> cards) {
        super(context, viewLayout, textViewId, cards);
        setDropDownViewResource(dropDownLayout);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setCardText(position, super.getDropDownView(position, convertView, parent));
    }
}
