/*
 * Fills and clears WebActivity's webView field. bind looks up the required R.id.webview view in
 * the source and casts it, and unbind sets the field back to null.
 */
package se.mitara.android.reseplaneraren;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.ogt.R;

public class WebActivity$$ViewBinder<T extends se.mitara.android.reseplaneraren.WebActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
  }

  @Override public void unbind(T target) {
    target.webView = null;
  }
}
