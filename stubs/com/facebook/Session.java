// Stands in for the Facebook Android SDK 3 session: opening it signs in a local user at once, with no login screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state goes CREATED, OPENING, then OPENED in one posted main-looper step that calls the
 * stored callback; open sessions grant every requested permission and report OPENED_TOKEN_UPDATED.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession = null;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback = null;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored: the SDK returns null when login UI is refused and no token is
	 * cached, but this always opens a new session.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		activeSession = session;
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		Session session = new Session(context);
		activeSession = session;
		session.permissions.addAll(accessToken.permissions);
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
		}
		open(openRequest.callback);
	}

	private void open(StatusCallback callback) {
		this.callback = callback;
		state = SessionState.OPENING;
		post(new Runnable() {
			@Override
			public void run() {
				if (state == SessionState.OPENING) {
					change(SessionState.OPENED, Session.this.callback, null);
				}
			}
		});
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/** The local user grants what is asked. */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		if (!isOpened()) {
			final Exception exception = new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
			post(new Runnable() {
				@Override
				public void run() {
					if (request.callback != null) {
						request.callback.call(Session.this, state, exception);
					}
				}
			});
			return;
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				change(SessionState.OPENED_TOKEN_UPDATED, request.callback, null);
			}
		});
	}

	/**
	 * Only the in-memory permissions and state are cleared; no token cache exists here to clear.
	 */
	public void closeAndClearTokenInformation() {
		permissions.clear();
		state = SessionState.CLOSED;
		post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.call(Session.this, SessionState.CLOSED, null);
				}
			}
		});
	}

	private void change(SessionState newState, StatusCallback to, Exception exception) {
		state = newState;
		if (to != null) {
			to.call(this, newState, exception);
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", permissions:" + permissions + "}";
	}
}
