/*
 * The login runs in three steps across threads. A background thread fetches a request token. The
 * UI thread shows the authorization page in a dialog's web view. Once that page redirects to
 * CALLBACK_URL, a second background thread trades the verifier for an access token and saves it.
 * Each post builds a new AsyncTwitter from the stored token. isAuthenticated and the static
 * isValidSession only check that both parts of the token were stored, not that Twitter still
 * accepts them.
 */
package com.elravo.mmandroid.social.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;

import java.io.ByteArrayInputStream;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Logs the player in to Twitter by OAuth in a web page window and posts for them. The access token
 * is kept in TwitterSessionStore. Every listener is called on the UI thread.
 */
public class TwitterConnector {
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String CALLBACK_URL = "oauth://twitter";

	private final Context context;
	private final TwitterSessionStore store;
	/**
	 * Bound to the main looper, so every Runnable that a worker thread posts here runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public TwitterConnector(Context context) {
		this.context = context;
		store = new TwitterSessionStore(context);
	}

	public static boolean isValidSession() {
		Activity activity = LiquidStorage.getCurrentActivity();
		// A temporary connector is enough here because the token lives in the preferences, not in
		// the instance.
		return activity != null && new TwitterConnector(activity).isAuthenticated();
	}

	public boolean isAuthenticated() {
		String[] token = store.read();
		return token[0] != null && token[1] != null;
	}

	/**
	 * Gets a request token, lets the player authorize it in the login window, and trades the
	 * verifier that Twitter sends back to CALLBACK_URL for the access token.
	 */
	public void login(final TwitterDialogListener listener) {
		final Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		// The token request is network I/O, which Android does not allow on the main thread, so it
		// runs on a worker thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					handler.post(new Runnable() {
						public void run() {
							showLoginWindow(twitter, requestToken, listener);
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							listener.onTwitterError();
						}
					});
				}
			}
		}).start();
	}

	private void showLoginWindow(final Twitter twitter, final RequestToken requestToken, final TwitterDialogListener listener) {
		// A dialog needs an Activity, so an application context falls back to the current
		// activity.
		Activity activity = (context instanceof Activity) ? (Activity) context : LiquidStorage.getCurrentActivity();
		final Dialog dialog = new Dialog(activity);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL, such as the login form's own pages, loads normally inside the web
				// view.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// A redirect without oauth_verifier ends the login as a cancel, not as an error.
				if (verifier == null) {
					listener.onCancel();
				} else {
					getAccessToken(twitter, requestToken, verifier, listener);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failed page load closes the dialog and ends the login through onError.
				dialog.dismiss();
				listener.onError();
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(requestToken.getAuthorizationURL());
	}

	private void getAccessToken(final Twitter twitter, final RequestToken requestToken, final String verifier, final TwitterDialogListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// The token is saved before the listener is told, so isAuthenticated already
					// returns true inside onComplete.
					store.save(accessToken.getToken(), accessToken.getTokenSecret());
					final Bundle values = new Bundle();
					values.putString("access_token", accessToken.getToken());
					values.putString("screen_name", accessToken.getScreenName());
					handler.post(new Runnable() {
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							listener.onTwitterError();
						}
					});
				}
			}
		}).start();
	}

	private AsyncTwitter getAsyncTwitter(final TwitterListener listener, final boolean isPost) {
		AsyncTwitter twitter = new AsyncTwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		String[] token = store.read();
		// Uses whatever the store holds; before any login both parts are null.
		twitter.setOAuthAccessToken(new AccessToken(token[0], token[1]));
		twitter.addListener(new TwitterAdapter() {
			@Override
			public void updatedStatus(final Status status) {
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.updatedStatus(status);
						}
						// Only postMessage passes true, so only a text post dispatches
						// POST_TWITTER, and only after Twitter confirms the status.
						if (isPost) {
							GameEvents.dispatchEvent(GameEvents.Events.POST_TWITTER);
						}
					}
				});
			}

			@Override
			public void onException(final TwitterException te, final TwitterMethod method) {
				// postImage passes no listener, so for an image an error is only logged.
				te.printStackTrace();
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onException(te, method);
						}
					}
				});
			}
		});
		return twitter;
	}

	/**
	 * A message that went out counts as a post for the game's post bonus.
	 */
	public void postMessage(String message, TwitterListener listener) {
		getAsyncTwitter(listener, true).updateStatus(message);
	}

	public void postImage(byte[] image, String mediaName, String message) {
		// The image bytes are wrapped in a stream and sent as the status's media under mediaName.
		getAsyncTwitter(null, false).updateStatus(new StatusUpdate(message).media(mediaName, new ByteArrayInputStream(image)));
	}
}
