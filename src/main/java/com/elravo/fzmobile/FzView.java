package com.elravo.fzmobile;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elravo.fzmobile.cache.BundleCache;

/**
 * The GI center's web view. Its pages come through BundleCache, and they read the game's
 * settings from the controller, which is bound to the page as "fz".
 */
public class FzView extends WebView {
	private final Controller controller = new Controller();

	public FzView(final Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(controller, "fz");
		setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return BundleCache.shouldInterceptRequest(context, Uri.parse(url), null);
			}
		});
	}

	public void showPage(Constants.Location location) {
		String url = Constants.GI_CENTER_URL;
		if (location.fragment.length() > 0) {
			url += "#" + location.fragment;
		}
		loadUrl(url);
	}

	public Controller getController() {
		return controller;
	}

	public static class Controller {
		private volatile boolean pushesAllowed = true;

		public void setPushesAllowed(boolean allowed) {
			pushesAllowed = allowed;
		}

		@JavascriptInterface
		public boolean isPushesAllowed() {
			return pushesAllowed;
		}
	}
}
