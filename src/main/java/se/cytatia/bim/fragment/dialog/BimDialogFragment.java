package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

/**
 * Alert dialog class.
 * 
 */
public class BimDialogFragment extends DialogFragment {

	/** Callback to get back result from the dialog **/
	private BimDialogFragmentListener listener;

	/**
	 * Create a new instance used to be able to get resources from the correct
	 * language.
	 * 
	 * @param titleRes resource id to the title.
	 * @param boodyRes resource id to the body text in the dialog.
	 * @param positiveRes resource id to button text.
	 * @param negativeRes can be zero, in that case no negative button
	 *            (<code>null</code>)
	 * @return A new instance of fragment.
	 */
	public static BimDialogFragment newInstance(int titleRes, int boodyRes, int positiveRes,
			int negativeRes) {
		BimDialogFragment fragment = new BimDialogFragment();
		// Supply arguments to the fragment
		Bundle args = new Bundle();
		args.putInt("BimDialogFragment-titiel-resource", titleRes);
		args.putInt("BimDialogFragment-boody-resource", boodyRes);
		args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
		args.putInt("BimDialogFragment-neg-button-resource", negativeRes);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Create a new instance used to be able to get resources from the correct
	 * language.
	 * 
	 * @param titleRes resource id to the title.
	 * @param boodyText body text in the dialog.
	 * @param positiveRes resource id to button text.
	 * @param negativeRes can be zero, in that case no negative button
	 *            (<code>null</code>)
	 * @return A new instance of fragment.
	 */
	public static BimDialogFragment newInstance(int titleRes, String boodyText, int positiveRes,
			int negativeRes) {
		BimDialogFragment fragment = new BimDialogFragment();
		// Supply arguments to the fragment
		Bundle args = new Bundle();
		args.putInt("BimDialogFragment-titiel-resource", titleRes);
		args.putString("BimDialogFragment-body-string", boodyText);
		args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
		args.putInt("BimDialogFragment-neg-button-resource", negativeRes);

		fragment.setArguments(args);
		return fragment;
	}

	/***
	 * Generic callback method to <code>BimDialogFragment</code>.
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
		return new DialogData(getArguments().getInt("BimDialogFragment-titiel-resource"),
				getArguments().getInt("BimDialogFragment-boody-resource"), getArguments()
						.getInt("BimDialogFragment-pos-button-resource"), getArguments().getInt(
						"BimDialogFragment-neg-button-resource"), getArguments()
						.getString("BimDialogFragment-body-string"));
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

		builder.setTitle(fragmentData.titleRes);

		if (!TextUtils.isEmpty(fragmentData.bodyText)) {
			builder.setMessage(fragmentData.bodyText);
		} else if (fragmentData.boodyRes != 0) {
			builder.setMessage(fragmentData.boodyRes);
		}

		builder.setPositiveButton(fragmentData.positiveRes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null)
							listener.onPositiveButton();
					}
				});

		if (fragmentData.negativeRes > 0) {
			builder.setNegativeButton(fragmentData.negativeRes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog. Activity needs to
							// decide what to do.
							if (listener != null)
								listener.onNegativeButton();
						}
					});
		}
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	private static class DialogData {

		private int titleRes;
		private int boodyRes;
		private int positiveRes;
		private int negativeRes;
		private String bodyText;

		public DialogData(int titleRes, int boodyRes, int positiveRes, int negativeRes,
				String bodyText) {
			super();
			this.titleRes = titleRes;
			this.boodyRes = boodyRes;
			this.positiveRes = positiveRes;
			this.negativeRes = negativeRes;
			this.bodyText = bodyText;
		}

	}
}
