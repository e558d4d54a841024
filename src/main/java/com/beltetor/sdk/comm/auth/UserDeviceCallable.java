package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.utilities.Constants;

import java.util.concurrent.Callable;

/**
 * Class to provide a dispatcher for getting the unique ID of the client's user device.
 * Upon the first completion of this method the userDeviceID value is cached in the provider
 */
public class UserDeviceCallable implements Callable<String> 
{
	private final UserAuthFuture _userAccessFuture;
	private final AppAuthorizationFuture _appAuthFuture;
	
	private UserDeviceProviderInterface _userDeviceProvider = null;
	
	protected UserDeviceCallable(final AppAuthorizationFuture appAuthFuture,
																final UserAuthFuture userAccessFuture)
	{
		if(userAccessFuture == null)
		{
			throw(new IllegalArgumentException("'userAccessFuture' can not be NULL"));
		}
	    if(appAuthFuture == null)
		{
			throw(new IllegalArgumentException("'appAuthFuture' can not be NULL"));
		}
		
		this._userAccessFuture = userAccessFuture;
		this._appAuthFuture = appAuthFuture;
	}
	
	/**
	 * Created on first use and reused for later calls.
	 */
	protected UserDeviceProviderInterface getUserDeviceProvider()
	{
		if(this._userDeviceProvider == null)
		{
			this._userDeviceProvider = new UserDeviceProvider(this._appAuthFuture, this._userAccessFuture);
		}
		
		return(this._userDeviceProvider);	
	}
	
	@Override
	public String call() throws Exception
	{
		try
		{
			return(getUserDeviceProvider().ensureUserDevice());
		}
		catch(Exception e)
		{
			Log.e(Constants.TAG, "AuthFlow: UserDeviceCallable: call() failed", e);
			// Failures become a null result instead of an exception, so callers must treat null as
			// "no device id".
			return(null);
		}
	}
}
