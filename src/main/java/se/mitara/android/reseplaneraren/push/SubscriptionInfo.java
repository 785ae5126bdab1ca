/*
 * Holds one push subscription: its from and to points, time window, seq number and weekday set. It
 * also formats these for list display. Days are a bit mask with one flag per weekday, starting
 * with Monday in the lowest bit. getDaysString turns the set flags into a comma-separated list of
 * short weekday names, and the time getters strip colons for request parameters.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ogt.R;

public class SubscriptionInfo extends PushListItem implements Serializable {
	/**
	 * Each weekday has a distinct bit, so any set of days fits in the low seven bits of days.
	 */
	final static int monday = 0x01;
	final static int tuesday = 0x02;
	final static int wednesday = 0x04;
	final static int thursday = 0x08;
	final static int friday = 0x10;
	final static int saturday = 0x20;
	final static int sunday = 0x40;

	public String from;
	public String to;
	public String startTime, endTime;
	public int seq;
	public String selpointfr, selpointto;

	public int trafficMeansSum;
	public int days = 0;

	public SubscriptionInfo() {
		// New subscriptions default to Monday through Friday, which is 0x1F.
		days = monday | tuesday | wednesday | thursday | friday;
	}

	@Override
	public String getSubtitle(Context context) {
		return startTime + " - " + endTime + " " + getDaysString(context);
	}

	public String getDaysString(Context context) {
		String result = "";
		String[] shortWeekdays = context.getResources().getStringArray(
				R.array.short_weekdays);
		int[] dayLabels = new int[] { monday, tuesday, wednesday, thursday,
				friday, saturday, sunday };

		// Flag i maps to entry i of short_weekdays. For example, days 0x41 (Monday and Sunday)
		// gives entry 0, then a comma, then entry 6.
		for (int i = 0; i < dayLabels.length; i++) {
			if (isOnDay(dayLabels[i])) {
				if (result.length() == 0) {
					result = shortWeekdays[i];
				} else {
					result += ", " + shortWeekdays[i];
				}
			}
		}

		return result;
	}

	private boolean isOnDay(int day) {
		// The flags are all positive, so a nonzero AND means the day is set.
		if ((days & day) > 0) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return from + " - " + to;
	}

	public String getStartTimeAsParam() {
		return stripColons(startTime);
	}

	public String getEndTimeAsParam() {
		return stripColons(endTime);
	}

	private String stripColons(String time) {
		// For example, "08:30" becomes "0830".
		return time.replace(":", "");
	}

	@Override
	public String getTitle() {
		return toString();
	}

	@Override
	public String getFrom(Context context) {
		return context.getString(R.string.subscription_from, from);
	}

	@Override
	public String getTo(Context context) {
		return context.getString(R.string.subscription_to, to);
	}

}
