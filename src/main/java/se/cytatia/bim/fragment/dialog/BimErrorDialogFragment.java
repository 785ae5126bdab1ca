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
public class BimErrorDialogFragment extends DialogFragment {

	private static final String TAG = "BimErrorDialogFragment";
	private static final boolean DEBUG = false;

	/** Callback to get back result from the dialog **/
	private BimDialogFragmentListener listener;

	/**
	 * Create a new instance used to be able to get resources from the correct
	 * language.
	 * 
	 * @param title the title text.
	 * @param body the body text in the dialog.
	 * @param positiveRes resource id to button text.
	 * @param negativeRes can be zero, in that case no negative button
	 *            (<code>null</code>)
	 * @return A new instance of fragment.
	 */
	public static BimErrorDialogFragment newInstance(String title, String body,
			int positiveRes, int negativeRes) {
		BimErrorDialogFragment fragment = new BimErrorDialogFragment();
		// Supply arguments to the fragment
		Bundle args = new Bundle();
		args.putString("BimDialogFragment-titiel-resource", title);
		args.putString("BimDialogFragment-boody-resource", body);
		args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
		args.putInt("BimDialogFragment-neg-button-resource", negativeRes);
		fragment.setArguments(args);
		return fragment;
	}

	/***
	 * Generic callback method to <code>BimErrorDialogFragment</code>.
	 * 
	 * @param listener a listener to the fragment.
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
		return new DialogData(getArguments().getString("BimDialogFragment-titiel-resource"),
				getArguments().getString("BimDialogFragment-boody-resource"), getArguments().getInt(
						"BimDialogFragment-pos-button-resource"), getArguments().getInt(
						"BimDialogFragment-neg-button-resource"));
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
		
		builder.setTitle(fragmentData.title).setMessage(fragmentData.boody).setPositiveButton(
				fragmentData.positiveRes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							listener.onPositiveButton();
						}
					}
				});

		if (fragmentData.negativeRes != 0) {
			builder.setNegativeButton(fragmentData.negativeRes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog. Activity needs to decide what to do.
							if (listener != null) {
								listener.onNegativeButton();
							}
						}
					});
		}
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (listener != null)
			listener.onDismiss();
	}

	private static class DialogData {

		private String title;
		private String boody;
		private int positiveRes;
		private int negativeRes;

		public DialogData(String title, String boody, int positiveRes, int negativeRes) {
			super();
			this.title = title;
			this.boody = boody;
			this.positiveRes = positiveRes;
			this.negativeRes = negativeRes;
		}
	}
}
