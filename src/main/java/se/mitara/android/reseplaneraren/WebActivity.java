/*
 * Shows one web page in a WebView, taking the URL and title from the URL_KEY and TITLE_KEY extras
 * of the starting intent. JavaScript is on and links open in the same view. Before the page loads,
 * stored cookies are removed, new cookies are refused, and saving of form data and passwords is
 * turned off.
 */
package se.mitara.android.reseplaneraren;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.ogt.R;

public class WebActivity extends BaseActivity {
	
	public static String URL_KEY = "url_key";
	public static String TITLE_KEY = "title_key";
	
	@Bind(R.id.webview) protected WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		
		String url = getIntent().getStringExtra(URL_KEY);
		String title = getIntent().getStringExtra(TITLE_KEY);
		
		// Must come after setContentView so that the webview exists when it is bound.
		ButterKnife.bind(this);
		
		setTitle(title);
		
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url); 
	            return true;
	        }

	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    	}
	    });
	    
		// Clear cookies and stop accepting new ones
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		try {
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean removed) {}
			});
		} catch (NoSuchMethodError e) {
			// Older platforms lack removeAllCookies
			cookieManager.removeAllCookie();
		}
		// CookieManager is shared by the whole app, so this setting covers its other WebViews too.
		cookieManager.setAcceptCookie(false);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		
		webView.loadUrl(url);
	}

}
