/*
 * Obtains the user's device ID once application authorization and user access have both completed.
 * ensureUserDevice waits on both futures, then looks for a device ID in AuthCachingManager and,
 * only when none is cached, asks UserServiceProxy to ensure a device and parses the "id" field of
 * the response's "return" object. The chosen ID is set on the CommContext and written back to the
 * cache, along with the auth token when an auth call was made. The blacklisted-or-unsupported flag
 * is reset on each run and, when set, forces a null result. Any failure is logged and also yields
 * null.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.comm.UserServiceProxy;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.data.MetadataValue.MetadataReliability;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Class to provide a dispatcher for getting the unique ID of the client's user device.
 * Upon the first completion of this method the userDeviceID value is cached in the provider
 */
public class UserDeviceProvider implements UserDeviceProviderInterface 
{
	/**
	 * Key under which getProviderData stores the cached device ID; isProviderDataValid and
	 * ensureUserDevice read it back by this key.
	 */
	public static final String UserDeviceIdKey = "userDeviceId";
	
	private final AppAuthorizationFuture _appAuthFuture;
	private final UserAuthFuture _userAccessFuture;
	
	/**
	 * Stays null until ensureUserDevice first runs, then is set false at its start and true only
	 * when a failed service response is judged blacklisted or unsupported.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;
	
	/**
	 * Neither future is checked here: getCommContext goes through the user access future, and
	 * ensureUserDevice waits on both.
	 */
	protected UserDeviceProvider(final AppAuthorizationFuture appAuthFuture,
																final UserAuthFuture userAccessFuture)
	{
		this._userAccessFuture = userAccessFuture;
		this._appAuthFuture = appAuthFuture;
	}
	
	@Override
	public CommContext getCommContext()
	{
		// The CommContext is the one owned by the user auth provider, so IDs set here are visible
		// to that flow.
		return this._userAccessFuture.getUserAuthProvider().getCommContext();
	}
	
	public Boolean isBlacklistedOrUnsupported()
	{
		return _isBlacklistedOrUnsupported;
	}
	
	@Override
	public boolean isUINeeded()
	{
		// Never need UI to do this work
		return false;
	}
	
	/**
	 * getProviderData always puts this key, so the lookup never returns null; the cache is re-read
	 * on every call.
	 */
	@Override
	public boolean isProviderDataValid()
	{
		// If the last query attempt data is valid, there's no reason to recalculate this.
		return (MetadataReliability.AVAILABLE.equals(this.getProviderData().get(UserDeviceIdKey).getReliability()));
	}
	
	@Override
	public Map<String, MetadataValue> getProviderData()
	{
		Map<String, MetadataValue> result = new HashMap<String, MetadataValue>(1);
		
		// initialize must come before getInstance; it is repeated on each call so the cache is
		// ready even on first use.
		AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
		String userDeviceId = AuthCachingManager.getInstance().getUserDeviceId();
		// An empty string counts as absent, the same as null.
		if(StringUtility.isNullOrEmpty(userDeviceId))
		{
			result.put(UserDeviceIdKey, new MetadataValue(null, MetadataReliability.NOT_AVAILABLE));
		}
		else
		{
			result.put(UserDeviceIdKey, new MetadataValue(userDeviceId, MetadataReliability.AVAILABLE));
		}
		
		return result;
	}
	
	@Override
	public String getProviderFilter()
	{
		return null;
	}
	
	@Override
	public String ensureUserDevice()
	{
		String userDeviceId = null;
		Result operationResult = null;
		
		try
		{
			this._isBlacklistedOrUnsupported = false;
			
			//
			// Wait for auth calls to complete
			//
			
			try
			{
				// Each wait is capped at 34 seconds; a TimeoutException is not caught here and
				// reaches the outer catch, which returns null.
				if(StringUtility.isNullOrEmpty(this._appAuthFuture.get(34L, TimeUnit.SECONDS)))
				{
					Log.e(Constants.TAG, "AuthFlow: AuthorizeApplicationFuture failed");
					return(null);
				}
				else
				{
					if(StringUtility.isNullOrEmpty(this._userAccessFuture.get(34L, TimeUnit.SECONDS)))
					{
						Log.e(Constants.TAG, "AuthFlow: UserAccessFuture failed");
						return null;
					}
				}
			}
			catch(InterruptedException iex)
			{
				// These wrapped exceptions are also caught by the outer catch, so the caller sees
				// null rather than an exception.
				throw(new CommunicationException(iex));
			}
			catch(ExecutionException eex)
			{
				throw(new CommunicationException(eex));
			}
			
			//
			// Get a cached value
			//
			
			userDeviceId = this.getProviderData().get(UserDeviceIdKey).getValue();
			
			if(StringUtility.isNullOrEmpty(userDeviceId))
			{
				// The userDeviceId is blank
				Operation operation = UserServiceProxy.getInstance().ensureUserDevice(this.getCommContext());
				
				try
				{
					// Blocks until the service call finishes.
					operationResult = operation.get();
				}
				catch(InterruptedException iex)
				{
					throw(new CommunicationException(iex));
				}
				catch(ExecutionException eex)
				{
					throw(new CommunicationException(eex));
				}
		
				if(operationResult == null)
				{
					throw(new IllegalStateException("AuthFlow: ensureUserDevice() failed to get results"));
				}
				else if(operationResult.isSuccessfulResponse())
				{
					try
					{
						userDeviceId = this.getIdObjectStringFromReturn(operationResult, "id");
					
						if(!StringUtility.isNullOrEmpty(userDeviceId))
						{
							this.getCommContext().setUserDeviceId(userDeviceId);
						}
						else
						{
							throw(new IllegalStateException("Call to 'user.users.devices.ensure' resulted in a null or empty user device ID"));
						}
					}
					catch(Exception e)
					{
						// The error is recorded on the CommContext, but the method still continues
						// to the caching step below with whatever ID the CommContext already
						// holds.
						this.getCommContext().addException(e);
						Log.e(Constants.TAG, "User device work failed", e);
					}
				}
				else
				{
					try
					{
						ServiceException se = RequestUtilities.getServicesException(operationResult);
						if (se != null)
						{
							this.getCommContext().addException(se);
						}
						
						// Setting this flag is what makes the step below return null instead of
						// caching.
						this._isBlacklistedOrUnsupported = operationResult.checkForBlacklistedOrUnsupported(this.getCommContext());
					}
					catch(Exception e)
					{
						this.getCommContext().addException(e);
						Log.e(Constants.TAG, "User device work failed", e);
					}
				}
			}
			else
			{
				// The userDeviceId was NOT blank
				String.format("AuthFlow: Using cached UserDevice.id value [%1$s]", userDeviceId);
	
				// Cache hit: no service call is made.
				this.getCommContext().setUserDeviceId(userDeviceId);
			}

			if(this._isBlacklistedOrUnsupported)
			{
				userDeviceId = null;
			}
			else
			{
				// Runs on both the cache-hit and service paths, so the cache always mirrors the
				// CommContext's device ID.
				AuthCachingManager.getInstance().setUserDeviceId(this.getCommContext().getUserDeviceId());
				
				// The token is cached with the authorizer's TTL only when a real auth call was
				// made.
				if(this._appAuthFuture.getAppAuthorizer().authCallWasMade())
				{
					AuthCachingManager.getInstance().setAuthToken(this.getCommContext().getAuthToken(), 
																  this._appAuthFuture.getAppAuthorizer().getTTL());
				}
				
				// The CommContext value is returned, not the local variable.
				userDeviceId = this.getCommContext().getUserDeviceId();
			}
		}
		catch(Exception e)
		{
			Log.e(Constants.TAG, "AuthFlow: ensureUserDevice() failed", e);
			userDeviceId = null;
		}
		
		return(userDeviceId);
	}
	
	/**
	 * Returns the named field of the response's "return" object, or null when it is JSON null,
	 * empty, or the literal text "null"; for example {"return":{"id":"null"}} gives null.
	 */
	private String getIdObjectStringFromReturn(Result result, String name)
	{
		String id = null;
		
		if(result != null)
		{
			try
			{
				// A missing or null "return" object yields null; JSON errors are swallowed with
				// the same result.
				if(result.getResponseJson()!= null && !result.getResponseJson().isNull("return"))
				{
					if(!result.getResponseJson().getJSONObject("return").isNull(name) && 
					   !StringUtility.isNullOrEmpty(result.getResponseJson().getJSONObject("return").getString(name)) &&
					   !result.getResponseJson().getJSONObject("return").getString(name).equals("null"))
					{
						id = result.getResponseJson().getJSONObject("return").getString(name);
					}
				}
			}
			catch(JSONException e)
			{
				// Do nothing
			}
		}
		
		return id;
	}
}
