/*
 * Displays a user agreement whose HTML is fetched in the background, and reports progress to the
 * host activity through finish message ids. onCreateView sets up the WebView and starts a
 * GetAgreementControl with this fragment as its listener. The control's onData result is rendered
 * by loadHtml, while onError, an empty body or a page load error blank the WebView and show an
 * error dialog. Once the page is shown the host gets REGISTER_USER_AGREEMENT_DISPLAYED, and the
 * next menu item sends REGISTER_USER_AGREEMENT_CONFIRM_OK.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.GetAgreementControl;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UserAgreementFragment extends SuperFragment implements OnHttpModelControlListener {
	private OnFragmentActivityListener listener;
	private WebView webView;
	private View mRoot;

	public static UserAgreementFragment newInstance(String url) {
		UserAgreementFragment myFragment = new UserAgreementFragment();

		Bundle args = new Bundle();
		args.putSerializable("UserAgreementFragment-url", url);
		myFragment.setArguments(args);

		return myFragment;
	}

	public UserAgreementFragment() {
	}

	public String getUserAgreementUrl() {
		return (String) this.getArguments().getSerializable("UserAgreementFragment-url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mRoot = inflater.inflate(R.layout.user_agreement_vebview_fragment, container, false);
		webView = (WebView) mRoot.findViewById(R.id.user_agreement_webview);
		webView.setWebViewClient(new WebViewClient());
		// Stays on until the agreement page finishes loading or an error is shown.
		listener.enableProgressBar(true);
		webView.getSettings().setSupportZoom(true);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView v, int newProgress) {
				super.onProgressChanged(v, newProgress);

				// Reports display at full progress; onPageFinished sends the same message, so the
				// host can receive it from both callbacks.
				if (newProgress == 100) {
					listener.enableProgressBar(false);
					listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				listener.enableProgressBar(false);
				listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation started from the page is handed to an external ACTION_VIEW
				// activity, and returning true keeps the agreement in the WebView.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(intent);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				SHError error = new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer
						.getDefaultErrorBody());
				showError(error);
			}

		});
		webView.requestFocus(View.FOCUS_DOWN);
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

		// getUserAgreementUrl is called here so a subclass override decides the URL; the keystore
		// stream from raw resources goes to the control, and results come back through onData,
		// onError and onMessage.
		new GetAgreementControl(getUserAgreementUrl(), UserAgreementFragment.this, getResources().openRawResource(
				R.raw.keystore)).execute();
		return mRoot;
	}

	/**
	 * Shows a one-button dialog; OK ends the flow with ON_ERROR, while the other callbacks only
	 * close it.
	 */
	private void showErrorDialog(SHError error) {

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

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only ic_register_next is handled here and returns true; every other item falls through
		// to the superclass.
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.ic_register_next:
			listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
			returnValue = true;
			break;
		default:
			break;
		}
		if (!returnValue) {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public void onMessage(int what) {
		// Only message code 2 is acted on, mapped to REGISTER_ON_BACK; other codes do nothing.
		if (what == 2) {
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onData(Object arg0, Object arg1) {
		try {
			// The first argument is expected to be the HTML string; a wrong type or a WebView
			// failure is reported to analytics rather than thrown.
			loadHtml("/", (String) arg0);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	public void onError(SHError arg0) {
		try {
			showAgreementRetrievalError();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	private void showAgreementRetrievalError() {
		showError(new SHError("0", getString(R.string.register_screen_dialog_agreement_error_title_str),
				getString(R.string.register_screen_dialog_agreement_error_boody_str)));
	}

	/**
	 * Turns off the progress bar and blanks the page before the dialog, so neither the loading
	 * state nor partial content stays visible; failures go to analytics.
	 */
	private void showError(SHError error) {
		try {
			listener.enableProgressBar(false);
			webView.loadUrl("javascript:document.open();document.close();");
			showErrorDialog(error);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	private void loadHtml(String baseUrl, String html) {
		// isEmpty covers null and "", and the trim check also rejects whitespace-only text such as
		// " \n", which shows the retrieval error instead.
		if (!(TextUtils.isEmpty(html)) && html.trim().length() > 0) {
			// The base URL comes from onData as "/", so relative links in the HTML resolve against
			// it.
			webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf8", null);
		} else {
			showAgreementRetrievalError();
		}
	}
}
