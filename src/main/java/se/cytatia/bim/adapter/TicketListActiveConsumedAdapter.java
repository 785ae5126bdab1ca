/*
 * Builds one row per ticket for the active and used lists, reusing a recycled row when one is
 * given and inflating mRowLayout otherwise. The icon comes from the ticket's type icon id, the
 * type name is translated, and the time field shows the end of the valid time in whichever of the
 * ticket's two time formats it uses.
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
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Rows of the active and the used ticket lists: type icon, type, route and the end of the valid
 * time.
 */
public class TicketListActiveConsumedAdapter extends ArrayAdapter<Ticket> {

    private final int mRowLayout;

    public TicketListActiveConsumedAdapter(Context context, int rowLayout, ArrayList<Ticket> tickets) {
        super(context, rowLayout, tickets);
        mRowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
        }
        Ticket ticket = getItem(position);
        ((ImageView) row.findViewById(R.id.ticket_list_row_icon))
                .setImageResource(BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId()));
        ((TextView) row.findViewById(R.id.ticket_list_row_type)).setText(Localizer.translateTicketTypeName(ticket.getType()));
        ((TextView) row.findViewById(R.id.ticket_list_row_route)).setText(ticket.getFrom() + " - " + ticket.getTo());
        // One isOldTimeFormat check picks the stored end field and a second picks the matching
        // formatter, so an old-format stamp is shown without a time zone and a UTC stamp is shown
        // in server-local time; both checks must change together.
        long end = ticket.isOldTimeFormat() ? ticket.getOldFormatActivationEndTimeStamp()
                : ticket.getActivationEndTimeStampUtc();
        ((TextView) row.findViewById(R.id.ticket_list_row_time)).setText(ticket.isOldTimeFormat()
                ? DateTimeUtil.getUnspecifiedTimeZoneDateTime(end)
                : DateTimeUtil.getServerLocalDateTimeFromUtc(end));
        return row;
    }
}
