package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.utilities.Constants;

import java.util.concurrent.Callable;

/**
 * Used to execute auth flow not associated with the user
 */
public class AppAuthorizationCallable implements Callable<String> {
	/**
	 * Both fields stay set for the life of the callable; the authorizer is created only once, on
	 * first use.
	 */
	private CommContext _commContext = null;
	private AppAuthorizationProviderInterface _appAuthorizer = null;

	/**
	 * Creates a new app authorization callable
	 * 
	 * @param commContext
	 *            The execution context in which the Callable should be
	 *            executed.
	 */
	protected AppAuthorizationCallable(CommContext commContext) {
		if (commContext == null) {
			throw new IllegalArgumentException("'commContext' cannot be NULL");
		}

		this._commContext = commContext;
	}

	/**
	 * Synchronized so concurrent callers share a single authorizer instead of each creating one.
	 */
	protected synchronized AppAuthorizationProviderInterface getAppAuthorizer() {
		if (this._appAuthorizer == null) {
			this._appAuthorizer = new AppAuthorizationProvider(this._commContext);
		}

		return this._appAuthorizer;
	}

	@Override
	public String call() throws Exception {

		// Any failure is logged and turned into a null token, so callers must treat null as
		// failure.
		try {
			String authToken = getAppAuthorizer().authorizeApplication();

			return authToken;
			
		} catch (Exception e) {
			Log.e(Constants.TAG, "AuthFlow: AppAuthorizationCallable: call() failed", e);
		}

		return null;
	}
}
