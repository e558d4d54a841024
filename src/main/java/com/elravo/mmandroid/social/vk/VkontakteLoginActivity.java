package com.elravo.mmandroid.social.vk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * VK OAuth login in a web page. When VK redirects to the blank page, the token and user id from
 * the fragment go back to the caller as the extras "token" and "user_id"; an error there cancels.
 */
public class VkontakteLoginActivity extends Activity {
	public static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URL)) {
					return false;
				}
				parseRedirect(url);
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + VkontakteConstant.APP_ID
				+ "&scope=" + VkontakteUtils.getPermission()
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URL)
				+ "&display=touch&response_type=token");
	}

	private void parseRedirect(String url) {
		// The values come in the fragment, e.g. blank.html#access_token=abc&expires_in=0&user_id=42.
		Uri params = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
		String token = params.getQueryParameter("access_token");
		String userId = params.getQueryParameter("user_id");
		if (token != null && userId != null) {
			Intent intent = new Intent();
			intent.putExtra("token", token);
			intent.putExtra("user_id", Long.parseLong(userId));
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
}
