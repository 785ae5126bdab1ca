/*
 * Shows a ticket purchase page in a WebView and tells the host activity when the purchase has
 * ended. newInstance stores the start URL in the arguments, onAttach binds the host listener, and
 * onCreateView clears cookies, sets up the WebView and loads that URL. onAttach has to run first
 * because onCreateView already uses the listener. Page starts are checked for accept and declined
 * URLs. A load error blanks the page and shows a dialog whose OK button finishes with ON_ERROR.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketPurchaseWebViewFragment extends SuperFragment {
	private OnFragmentActivityListener listener;
	private WebView webView;
	/**
	 * Guards onFinish(DEFAULT) so the host hears about the end of the purchase at most once.
	 */
	private boolean isDone;
	private View mRoot;
	/**
	 * Lets only the first declined page end the purchase; accept URLs match whatever its value.
	 */
	private boolean hasGottenFirstDeclined;

	public static TicketPurchaseWebViewFragment newInstance(String url) {
		TicketPurchaseWebViewFragment myFragment = new TicketPurchaseWebViewFragment();

		Bundle args = new Bundle();
		// The key must match the one read back in getTicketTypeUrl.
		args.putSerializable("TicketPurchaseWebViewFragment-url", url);
		myFragment.setArguments(args);

		return myFragment;
	}

	public TicketPurchaseWebViewFragment() {
		isDone = false;
		hasGottenFirstDeclined = false;
	}

	public String getTicketTypeUrl() {
		return (String) this.getArguments().getSerializable("TicketPurchaseWebViewFragment-url");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.ticket_purchase_vebview_fragment, container, false);
		webView = (WebView) mRoot.findViewById(R.id.ticket_purchase_webview);
		webView.setWebViewClient(new WebViewClient());
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears every stored cookie so the purchase starts without session cookies left from
		// earlier pages.
		cookieManager.removeAllCookie();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		if (Build.VERSION.SDK_INT < 18) {
			webView.getSettings().setSavePassword(false);
		}
		// Turned on while the first page loads; the first onPageStarted turns it off again.
		listener.enableProgressBar(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		// Together with the wide viewport, a scale of 1 percent asks for the smallest zoom, so the
		// page opens zoomed out.
		webView.setInitialScale(1);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				listener.enableProgressBar(false);
				// Purchase is over when accepted, or on the first declined page
				if (url.contains("/accept") || ((url.contains("/declined")) && !hasGottenFirstDeclined)) {
					hasGottenFirstDeclined = true;
					// Shows the fragment's own progress overlay once the purchase has ended, while
					// the page may still be loading.
					mRoot.findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
					listener.enableProgressBar(false);
					// A declined URL followed by an accept URL both enter this branch, but after
					// the first call isDone is true and the second onFinish is skipped.
					if (!isDone) {
						listener.onFinish(FinishMsgId.DEFAULT);
						isDone = true;
					}
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the content with an empty document so the WebView's own error page is
				// not left showing behind the dialog.
				webView.loadUrl("javascript:document.open();document.close();");
				SHError error = new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer
						.getDefaultErrorBody());
				showErrorDialog(error);
			}

		});
		webView.requestFocus(View.FOCUS_DOWN);
		// Requests focus on touch down and up so fields in the page can take keyboard input;
		// returning false still leaves the event to the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		webView.loadUrl(getTicketTypeUrl());
		return mRoot;
	}

	/**
	 * Any exception while building or showing the dialog, such as when the fragment has no
	 * activity, is reported to analytics instead of thrown.
	 */
	private void showErrorDialog(SHError error) {
		try {
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(),
					error.getDetailLabel(), R.string.dialog_default_ok, 0);
			dialog.setCallback(new BimDialogFragmentListener() {

				@Override
				public void onPositiveButton() {
					dialog.dismiss();
					listener.onFinish(FinishMsgId.ON_ERROR);
				}

				@Override
				public void onNegativeButton() {
					dialog.dismiss();
				}

				@Override
				public void onDismiss() {
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "");
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentActivityListener, otherwise attaching
			// fails with a ClassCastException naming the activity.
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentActivityListener");
		}
	}
}
