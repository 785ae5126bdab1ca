package se.cytatia.bim.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the zones of a ticket, one name a row; the row layout is a TextView.
 */
public class TicketZoneAdapter extends ArrayAdapter<String> {

    public TicketZoneAdapter(Context context, int rowLayout, ArrayList<String> zones) {
        super(context, rowLayout, zones);
    }
}
