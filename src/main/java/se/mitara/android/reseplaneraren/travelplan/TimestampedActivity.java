/*
 * Records when the screen was last loaded and calls refreshData from onResume once more than five
 * minutes (300000 ms) have passed since then. onCreate stores the current time, so a newly created
 * activity skips the refresh on its first resume. The preferences file is named after the runtime
 * class, so each subclass keeps its own timestamp.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.SharedPreferences;
import android.os.Bundle;

import se.mitara.android.reseplaneraren.LoadingActivity;

public abstract class TimestampedActivity extends LoadingActivity {
	private SharedPreferences preferences;

	protected boolean isRefreshNeeded() {
		// With no stored value the default 0 makes the gap the whole current epoch time, so a
		// refresh is due.
		long sinceLastUpdate = System.currentTimeMillis() - getLastUpdated();
		return sinceLastUpdate > 300000;
	}

	protected long getLastUpdated() {
		preferences = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
		return preferences.getLong("last_updated", 0);
	}

	protected void saveLastUpdated() {
		preferences = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("last_updated", System.currentTimeMillis());
		editor.commit();
	}

	public abstract void refreshData();

	@Override
	public void onResume() {
		super.onResume();
		if (isRefreshNeeded()) {
			refreshData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		saveLastUpdated();
	}
}
