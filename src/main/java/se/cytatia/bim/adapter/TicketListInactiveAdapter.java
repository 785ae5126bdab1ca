/*
 * Builds one row per unactivated ticket, reusing recycled rows, and wires each row's activate
 * button to the OnClickBimListener with that row's position; the time field shows the price text.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;

/**
 * Rows of the inactive ticket list: type icon, type, route, price and an activate button that
 * reports its row to the listener.
 */
public class TicketListInactiveAdapter extends ArrayAdapter<Ticket> {

    private final int mRowLayout;
    private final OnClickBimListener mListener;

    public TicketListInactiveAdapter(Context context, int rowLayout, ArrayList<Ticket> tickets,
            OnClickBimListener listener) {
        super(context, rowLayout, tickets);
        mRowLayout = rowLayout;
        mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
        }
        Ticket ticket = getItem(position);
        ((ImageView) row.findViewById(R.id.ticket_list_row_icon))
                .setImageResource(BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId()));
        ((TextView) row.findViewById(R.id.ticket_list_row_type)).setText(Localizer.translateTicketTypeName(ticket.getType()));
        ((TextView) row.findViewById(R.id.ticket_list_row_route)).setText(ticket.getFrom() + " - " + ticket.getTo());
        ((TextView) row.findViewById(R.id.ticket_list_row_time)).setText(ticket.getPrice());
        // A new listener is set on every bind because recycled rows keep their last one; without
        // it, a reused row's button would report the position of the ticket it showed before.
        row.findViewById(R.id.ticket_list_row_activate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, e.g. a row bound at position 3 reports 3
                // until it is bound again.
                mListener.onClick(position);
            }
        });
        return row;
    }
}
