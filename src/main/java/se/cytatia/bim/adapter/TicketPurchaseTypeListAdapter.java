/*
 * Renders the purchase screen's ticket types and sets the button states from the picked counts.
 * Each bind sums getNumberOfTickets over every item, so the plus state depends on the whole list
 * and not only on the row. Counts are not changed here; taps are only reported as positions
 * through OnTicketPurchaseListener. Whole prices drop their decimals, so 25.0 shows as 25 and 12.5
 * stays 12.5.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.fragment.OnTicketPurchaseListener;
import se.cytatia.bim.language.Localizer;

/**
 * Ticket types of the purchase screen: name, price and count per row, with minus and plus buttons
 * that go to the listener. Plus is enabled while the whole list holds fewer tickets than the cap.
 */
public class TicketPurchaseTypeListAdapter extends ArrayAdapter<TicketType> {
    private final int rowLayout;
    private final OnTicketPurchaseListener listener;
    /**
     * Cap on the tickets picked across all types; it is 10 until setMaxAmountOfTickets is called.
     */
    private int maxAmountOfTickets = 10;

    public TicketPurchaseTypeListAdapter(Context context, int rowLayout, ArrayList<TicketType> types,
            OnTicketPurchaseListener listener) {
        super(context, rowLayout, types);
        this.rowLayout = rowLayout;
        this.listener = listener;
    }

    public void setMaxAmountOfTickets(int maxAmountOfTickets) {
        this.maxAmountOfTickets = maxAmountOfTickets;
        // Redraws all rows so each plus button is enabled or disabled again against the new cap.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        final TicketType type = getItem(position);
        // Sum of picked tickets over all types, e.g. counts 2, 3 and 0 give 5.
        int total = 0;
        for (int i = 0; i < getCount(); i++) {
            total += getItem(i).getNumberOfTickets();
        }

        ((TextView) row.findViewById(R.id.ticket_purchase_type_row_name)).setText(Localizer.translateTicketTypeName(type.getName()));
        ((TextView) row.findViewById(R.id.ticket_purchase_type_row_price)).setText(
                (type.getPrice() % 1 == 0 ? String.valueOf((long) type.getPrice()) : String.valueOf(type.getPrice()))
                        + " " + getContext().getString(R.string.swedish_curency));
        ((TextView) row.findViewById(R.id.ticket_purchase_type_row_count)).setText(
                String.valueOf(type.getNumberOfTickets()));

        final View minus = row.findViewById(R.id.ticket_purchase_type_row_minus);
        // Minus is off at zero, which matches removeReservedTicket never going below zero.
        minus.setEnabled(type.getNumberOfTickets() > 0);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDecrease(position);
            }
        });
        final View plus = row.findViewById(R.id.ticket_purchase_type_row_plus);
        // Plus stays on only while the total is below the cap: with a cap of 10, a total of 9
        // leaves every row's plus on, and a total of 10 turns all of them off.
        plus.setEnabled(total < maxAmountOfTickets);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIncrease(position);
            }
        });
        return row;
    }
}
