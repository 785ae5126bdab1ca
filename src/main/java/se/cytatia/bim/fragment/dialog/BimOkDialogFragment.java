package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert dialog class.
 * 
 */
public class BimOkDialogFragment extends DialogFragment {

    /** Callback to get back result from the dialog **/
    private BimDialogFragmentListener listener;

    /**
     * Create a new instance used to be able to get resources from the correct
     * language.
     * 
     * @param titleRes resource id to the title.
     * @param boodyRes resource id to the body text in the dialog.
     * @param positiveRes resource id to button text.
     * @return A new instance of fragment.
     */
    public static BimOkDialogFragment newInstance(int titleRes, int boodyRes, int positiveRes) {
        BimOkDialogFragment fragment = new BimOkDialogFragment();
        // Supply arguments to the fragment
        Bundle args = new Bundle();
        args.putInt("BimDialogFragment-titiel-resource", titleRes);
        args.putInt("BimDialogFragment-boody-resource", boodyRes);
        args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
        fragment.setArguments(args);
        return fragment;
    }

    /***
     * Generic callback method to <code>BimOkDialogFragment</code>.
     * 
     * @param listener object listen to fragment.
     */
    public void setCallback(BimDialogFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Get fragment data.
     * 
     * @return <code>DialogData</code> object.
     */
    public DialogData getFragmentData() {
        return new DialogData(getArguments().getInt("BimDialogFragment-titiel-resource"),
                getArguments().getInt("BimDialogFragment-boody-resource"),
                getArguments().getInt("BimDialogFragment-pos-button-resource"));
    }

    /**
     * Helper method to get language context.
     * 
     * @return the language in use.
     */
    public String getLanguage() {
        return getArguments().getString("application-language");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final DialogData fragmentData = getFragmentData();
        
        builder.setTitle(fragmentData.titleRes).setMessage(fragmentData.boodyRes).setPositiveButton(
                fragmentData.positiveRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onPositiveButton();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        
        return dialog;
    }

    private static class DialogData {

        private int titleRes;
        private int boodyRes;
        private int positiveRes;

        public DialogData(int titleRes, int boodyRes, int positiveRes) {
            super();
            this.titleRes = titleRes;
            this.boodyRes = boodyRes;
            this.positiveRes = positiveRes;
        }
    }
}
