package se.mitara.android.reseplaneraren.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import se.mitara.android.reseplaneraren.ogt.R;

/**
 * Lets the user check the transport modes to travel with. Done reports the modes' names, the
 * number checked, the sum of the checked modes' ids (each id is one bit) and the checked names
 * joined, in that order.
 */
public class TrafficMeansDialog extends DialogFragment {

	public interface TrafficMeansListener {
		void onTrafficMeansChanged(String[] names, int checkedCount, int mask, String description);
	}

	private TrafficMeansListener listener;

	public static TrafficMeansDialog newInstance(String[] names, boolean[] checked, Integer[] ids) {
		TrafficMeansDialog dialog = new TrafficMeansDialog();
		Bundle args = new Bundle();
		args.putStringArray("names", names);
		args.putBooleanArray("checked", checked);
		int[] plainIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			plainIds[i] = ids[i];
		}
		args.putIntArray("ids", plainIds);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(TrafficMeansListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] names = getArguments().getStringArray("names");
		// The dialog checks and unchecks in this array, so a later show starts from the last choice.
		final boolean[] checked = getArguments().getBooleanArray("checked");
		final int[] ids = getArguments().getIntArray("ids");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_traffic_means)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int count = 0;
						int mask = 0;
						StringBuilder description = new StringBuilder();
						for (int i = 0; i < names.length; i++) {
							if (checked[i]) {
								count++;
								mask |= ids[i];
								if (description.length() > 0) {
									description.append(", ");
								}
								description.append(names[i]);
							}
						}
						if (listener != null) {
							listener.onTrafficMeansChanged(names, count, mask, description.toString());
						}
					}
				})
				.create();
	}
}
