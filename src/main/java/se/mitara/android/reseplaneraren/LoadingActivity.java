package se.mitara.android.reseplaneraren;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import android.os.Bundle;

/**
 * Base of the screens that load from the server: shows a progress indicator in the action bar
 * while a load runs.
 */
public class LoadingActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminateVisibility(false);
	}

	protected void showLoading() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	protected void hideLoading() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
