/*
 * Shows a list of PriceInfo entries in an alert dialog with a title and a back button that
 * dismisses it. onCreateDialog reads the list back from the fragment arguments rather than from
 * the field, so a dialog made by either constructor shows the list stored when it was first
 * created.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.PriceInfo;

/**
 * Only the list constructor supplies prices. It keeps them in the arguments too, which the system
 * hands back when it recreates the fragment with the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class PriceListDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static interface Callback {
    }

    /**
     * Written by both the list constructor and onCreateDialog; the value read in onCreateDialog is
     * the one used for display.
     */
    private ArrayList<PriceInfo> priceInfos;
    private Callback listener;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public PriceListDialog(ArrayList<PriceInfo> priceInfos) {
        this.priceInfos = priceInfos;
        Bundle args = new Bundle();
        args.putSerializable("prices", priceInfos);
        setArguments(args);
    }

    public PriceListDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The unchecked cast expects the ArrayList of PriceInfo that the list constructor stored
        // under "prices".
        priceInfos = (ArrayList<PriceInfo>) getArguments().getSerializable("prices");
        // The adapter gets a null click listener, so tapping a price does nothing; the adapter
        // also marks each row as disabled.
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.pricelist)
            .setCancelable(false)
            .setAdapter(new PriceInfoAdapter(getActivity(), priceInfos), null)
            .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            })
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
