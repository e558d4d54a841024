package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.concurrent.Callable;

/**
 * Used to execute auth flow for user stuff
 */
public class UserAuthCallable implements Callable<String> {
	/**
	 * The app authorization future to be used by the callable
	 */
	private final AppAuthorizationFuture _appAuthFuture;

	/**
	 * The parent view context (if any) that should be used when launching UI
	 */
	private final AuthUIParentInterface _uiParent;

	/**
	 * Initialized lazily and accessed through the
	 * {@link UserAuthProviderInterface} getter. This value represents an
	 * extensible implementation of a User Auth Provider.
	 */
	private UserAuthProviderInterface _userAuthProvider = null;


	protected UserAuthCallable(AppAuthorizationFuture appAuthFuture, AuthUIParentInterface uiParent) {
		if (appAuthFuture == null) {
			throw new IllegalArgumentException("'appAuthFuture' cannot be NULL");
		}

		this._appAuthFuture = appAuthFuture;
		this._uiParent = uiParent;
	}	
	
	/**
	 * The provider is chosen once per callable and reused on later calls.
	 */
	protected synchronized UserAuthProviderInterface getUserAuthProvider() {
		if (this._userAuthProvider == null) {			
			// Initialization must come first, since getInstance() throws otherwise.
			AuthCachingManager.initialize(this._appAuthFuture.getAppAuthorizer().getCommContext().getApplicationContext());
			
			UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			
			this._userAuthProvider = this.selectProvider(providerAndData == null ? null : providerAndData.getUserAuthProviderType());						
		}

		return this._userAuthProvider;
	}

	@Override
	public String call() throws Exception {

		try {
			AuthCachingManager.initialize(this._appAuthFuture.getAppAuthorizer().getCommContext().getApplicationContext());

			String userAccessId = AuthCachingManager.getInstance().getUserAccessId();	
			
			UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			
			// Cached access is reused only when both an access ID and stored provider data exist.
			boolean userInfoAvailable = (!StringUtility.isNullOrEmpty(userAccessId) && (providerAndData != null ));
			
			//Get the provider instance. The following code discards the cached
			//data if the cached provider is of another class.
			this._userAuthProvider = this.getUserAuthProvider();	
			
			// Provider data stored for a different provider class cannot validate this provider's
			// access, so the flow falls back to acquiring access anew.
			if(providerAndData != null && providerAndData.getUserAuthProviderType() != null) {
				//If the cached provider type is an instance of another (differing) provider implementation, discard the cache.
				if(!providerAndData.getUserAuthProviderType().isInstance(this._userAuthProvider)) {
					userInfoAvailable = false;
				}
			}
			
			// With a UI parent, the UI-capable methods are used; without one, only the non-UI
			// methods are called.
			if (userInfoAvailable) {
				if (this._uiParent == null) {
					if (this._userAuthProvider.validateUserAccess(userAccessId)) {
						return userAccessId;
					} else {
						return null;
					}
				} else {
						if (this._userAuthProvider.validateUserAccessWithUI(userAccessId)) {
							return userAccessId;
						} else {
							return null;
						}						
				}
			} else {
				if (this._uiParent == null) {
					return this._userAuthProvider.ensureUserAccess(); 
				} else {
					return this._userAuthProvider.ensureUserAccessWithUI();
				}
			}
		} catch (Exception e) {
			// Any failure is logged and yields null, the same result as failed validation.
			Log.e(Constants.TAG, "AuthFlow: UserAuthCallable: call() failed", e);
		}

		return null;
	}
	
	private UserAuthProviderInterface selectProvider(Class<? extends UserAuthProviderInterface> cachedProviderType) {
		// The UI parent is handed to the provider only when one was supplied.
		if(this._uiParent != null) {
			return new UserAuthAndroidAccountProvider(this._appAuthFuture, this._uiParent);
		} else {
			return new UserAuthAndroidAccountProvider(this._appAuthFuture);
		}
	}
}
