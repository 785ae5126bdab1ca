/*
 * Shows the payment provider's page for a ticket purchase in a TicketPurchaseWebViewFragment,
 * loading the URL passed in the intent extras. It turns the fragment's finish message into a
 * result for the caller. An ON_ERROR message finishes with
 * TicketPurchaseActivity.EXIT_RESULT_CODE, as Back does, and every other message finishes with
 * OK_RESULT_CODE. No result Intent is attached, so the caller sees only the code.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.TicketPurchaseWebViewFragment;

public class TicketPurchasePSPActivity extends LocalizableSherlockFragmentActivity implements OnFragmentActivityListener {

	private static String TAG = "TicketPurchasePSPActivity";
	private static final boolean DEBUG = false;

	private View progressBar = null;

	private ActionBar actionBar;
	
	@Override
	public void onBackPressed() {

		// Back closes the whole activity instead of popping the web view fragment, and reports an
		// exit to the caller.
		setResult(TicketPurchaseActivity.EXIT_RESULT_CODE);

		finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.ticket_purchase_psp_activity);
		
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
  		actionBar.setDisplayHomeAsUpEnabled(false);

		progressBar = findViewById(R.id.ticket_purchase_psp_activity_bim_fragment_progressBarLayout);
		

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();

			// Without extras no fragment is added, so the activity shows only its own layout.
			if (bundle != null) {
				// The key comes from a string resource that the starting activity must also use; a
				// missing value reaches the fragment as null.
				String url = bundle.getString(getString(R.string.bundle_psp_url_key));
				startTicketPurchaseWebView(url);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		finish();
	}

	private void startTicketPurchaseWebView(String url) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		TicketPurchaseWebViewFragment ticketPurchaseWebViewFragment = TicketPurchaseWebViewFragment.newInstance(url);
		ft.replace(R.id.ticket_purchase_psp_activity_bim_fragment_content, ticketPurchaseWebViewFragment, "TicketPurchaseWebViewFragment");
		ft.addToBackStack(null);

		ft.commit();

	}

	@Override
	public void enableProgressBar(boolean start) {

		if (progressBar != null) {
			// The hidden state is INVISIBLE, so the bar keeps its space in the layout.
			if (start)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onFinish(int finishMsgId) {

		// Only ON_ERROR counts as failure; any other finish message, whatever its value, is
		// treated as a completed payment.
		if (finishMsgId == FinishMsgId.ON_ERROR) {

			setResult(TicketPurchaseActivity.EXIT_RESULT_CODE);
			finish();

		} else {
			startTicketPurchaseConfirmActivity();
		}
	}

	private void startTicketPurchaseConfirmActivity() {
		// Reports success only; no activity is started from here.
		setResult(TicketPurchaseActivity.OK_RESULT_CODE);
		finish();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
