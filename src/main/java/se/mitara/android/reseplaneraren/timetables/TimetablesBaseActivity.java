package se.mitara.android.reseplaneraren.timetables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import se.mitara.android.reseplaneraren.LoadingActivity;

/**
 * Base of the screens that download timetables (TimetableDownloadTask reports to it) or load from
 * the server: a progress indicator in the action bar, and a report whenever the network comes or
 * goes while the screen is shown.
 */
public class TimetablesBaseActivity extends LoadingActivity {

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			onNetworkStateChanged(info != null && info.isConnected());
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(networkReceiver);
	}

	/**
	 * Called when a TimetableDownloadTask started from this screen ends, with its success.
	 */
	protected void onTimetableDownloaded(Boolean result) {
	}

	protected void onNetworkStateChanged(Boolean networkStateAvailable) {
	}

	protected void showProgress() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	protected void hideProgress() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
