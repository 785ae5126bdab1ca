/*
 * Builds a dialog with a date picker and a 24-hour time picker, preset from the "date" argument,
 * and passes the user's choice to the listener kept in a field. newInstance puts the date into the
 * arguments and sets the listener directly on the fragment. onCreateDialog parses the argument
 * with the same format that the done button writes, so a string this dialog reported can be passed
 * back in to reopen it at that time. Cancel reports nothing.
 */
package se.mitara.android.reseplaneraren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * Picks the travel time: "just now" reports "justnu", a chosen date and time is reported as
 * "yyyy-MM-dd HH:mm". It opens on the given date, or on now when none is given.
 */
public class DateTimePickerDialogFragment extends DialogFragment {

	public interface OnTimeSelectedListener {
		void onTimeSelected(String date);
	}

	public static final String JUST_NOW = "justnu";
	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	private OnTimeSelectedListener listener;

	public static DateTimePickerDialogFragment newInstance(String date, OnTimeSelectedListener listener) {
		DateTimePickerDialogFragment fragment = new DateTimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putString("date", date);
		fragment.setArguments(args);
		// The listener is kept in this field and not in the arguments. A fragment the system
		// recreates through the no-argument constructor therefore has no listener, and report then
		// drops the choice.
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SimpleDateFormat format = TravelUtils.createDateFormat(FORMAT);
		Calendar calendar = TravelUtils.getSwedishCalendar();
		String date = getArguments().getString("date");
		if (date != null) {
			try {
				// A string that fails to parse is only logged, and the calendar keeps the value
				// getSwedishCalendar gave it.
				calendar.setTime(format.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		// DatePicker months count from zero, as Calendar.MONTH does, so the value passes through
		// unchanged.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_time)
				.setView(view)
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar chosen = TravelUtils.getSwedishCalendar();
						// Seconds are set to 0, and the minute-precision format drops any leftover
						// milliseconds. The zero-based month is written one higher: month index 0
						// becomes "01".
						chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						report(format.format(chosen.getTime()));
					}
				})
				.setNeutralButton(R.string.just_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report(JUST_NOW);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * With no listener set, the choice is dropped without notice.
	 */
	private void report(String date) {
		if (listener != null) {
			listener.onTimeSelected(date);
		}
	}
}
