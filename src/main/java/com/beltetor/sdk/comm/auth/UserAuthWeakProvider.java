package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to implement the client's authorization flow
 */
public class UserAuthWeakProvider implements UserAuthProviderInterface
{
	/**
	 * Wait target for app authorization; it is also the route to the CommContext, so it must be
	 * non-null.
	 */
	private final AppAuthorizationFuture _appAuthFuture;
	/**
	 * Null until the first validate/ensure run, then reset to false at the start of each run, so a
	 * null read means no attempt has run yet.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;
	
	protected UserAuthWeakProvider(final AppAuthorizationFuture appAuthFuture)
	{
		if(appAuthFuture == null)
		{
			throw new IllegalArgumentException("'appAuthFuture' cannot be NULL");
		}
		
		this._appAuthFuture = appAuthFuture;
	}
	
	@Override
	public boolean isProviderDataValid()
	{
		boolean isValid = false;
		
		// Valid only when device/SDK metadata is non-empty and a user access id is cached; the
		// cached id is not checked against the service here.
		if(getProviderData() != null && getProviderData().size() > 0)
		{
			AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
		
			if(AuthCachingManager.getInstance().getUserAccessId() != null)
			{
				// The userAccessId is present in cache	
				isValid = true;
			}
		}
		
		return isValid;
	}
	
	@Override
	public Map<String, MetadataValue> getProviderData()
	{
		// A new map is built on every call; device metadata goes in first, then the SDK values.
		Map<String, MetadataValue> queryBundle = new HashMap<String, MetadataValue>();
		
		// Device metadata from the CommContext
		queryBundle.putAll(this.getCommContext().getDeviceMetadata().getMetadataWithReliability());
		
		// SDK version
		AuthMetadataUtility.addSDKMetadataValues(queryBundle);
		
		return queryBundle;
	}

	@Override
	public CommContext getCommContext()
	{
		return this._appAuthFuture.getAppAuthorizer().getCommContext();
	}
	
	@Override
	public String getProviderFilter()
	{
		return "device_user";
	}
	
	@Override
	public boolean isUINeeded()
	{
		return false;
	}
	
	public Boolean isBlacklistedOrUnsupported()
	{
		return _isBlacklistedOrUnsupported;
	}
	
	@Override
	public boolean validateUserAccess(String userAccessID)
	{
		try
		{
			return (this.validateOrEnsureInternal() != null);
		}
		catch(Exception e)
		{
			// CommunicationException is thrown here without a throws clause, so it is unchecked
			// and reaches the caller directly.
			throw(new CommunicationException(e));
		}
	}
	
	@Override
	public boolean validateUserAccessWithUI(String userAccessID)
	{
		// No UI step exists for this provider, so the UI variant does the same work.
		return validateUserAccess(userAccessID);
	}
	
	@Override
	public String ensureUserAccess()
	{
		try
		{
			return this.validateOrEnsureInternal();
		}
		catch(Exception e)
		{
			throw(new CommunicationException(e));
		}
	}

	@Override
	public String ensureUserAccessWithUI()
	{
		return ensureUserAccess();
	}
	
	/**
	 * Returns the user access id, or null when blacklisted/unsupported, when validation forbids
	 * re-auth, or on any exception. Order: wait for app authorization, then use the cached id
	 * (validated if a real auth call was made), else find or create one.
	 */
	private String validateOrEnsureInternal() throws Exception
	{
		String userAccessId = null;
		
		try
		{
			// Must be non-null before the unboxing checks below. The wait that follows blocks up
			// to 34 seconds; a timeout or failure there ends in the outer catch and returns null.
			this._isBlacklistedOrUnsupported = false;
			
			//
			// Ensure that AuthorizeApplication() has been called, and that it succeeded
			///
			
			if(StringUtility.isNullOrEmpty(this._appAuthFuture.get(34L, TimeUnit.SECONDS)))
			{
				throw(new IllegalStateException("AuthFlow: AuthorizeApplicationFuture failed"));
			}
			else if(this._appAuthFuture.getAppAuthorizer() == null)
			{
				throw(new IllegalStateException("AuthFlow: AuthorizeApplicationFuture found with no AppAuthorizationProviderInterface"));
			}
			else if(this._appAuthFuture.getAppAuthorizer().authCallWasMade() == null)
			{
				// authCallWasMade() is a Boolean that is unboxed further down, so a null here is
				// rejected before that point.
				throw(new IllegalStateException("AuthFlow: AuthorizeApplicationFuture failed to set authCallWasMade flag"));
			}
			
			// See if a cached auth pair is available
			AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
			userAccessId = AuthCachingManager.getInstance().getUserAccessId();
			
			if(StringUtility.isNullOrEmpty(userAccessId))
			{
				// We don't have valid values, so do a find or create.
				// userAccessFind() will cache the results if successful
				
				findOrCreateUserAccess();
			}
			else
			{
				// This value may still be invalid (e.g. maybe the user
				// cancelled the app, or someone logged into a different
				// account). So validate the values if authCall w/ real
				// identity values (e.g. android_id, etc) was made. If the
				// authCall was made 'anonymously' then don't bother with
				// validation.
				
				if(this._appAuthFuture.getAppAuthorizer().authCallWasMade())
				{
					boolean validated = false;
					boolean okToReAuth = false;
					
					//
					// Validate
					//
					
					Result validateResult = AuthorizationServiceProxy.getInstance().userAccessValidate(this.getCommContext(), 
																									   userAccessId,
																									   this)
																									   .get();
					
					if(validateResult == null)
					{
						throw(new IllegalStateException("AuthFlow: userAccessValidate() failed to get results"));
					}
					
					//
					// Check the results of the validate
					//
					
					if(validateResult.isSuccessfulResponse())
					{
						validated = true;
						
						AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
						// A successful validate refreshes the cached claims from its response.
						AuthCachingManager.getInstance().setClaimsFromResult(validateResult);
					}
					else 
					{
						validated = false;
						
						try
						{
							ServiceException se = RequestUtilities.getServicesException(validateResult);
							if (se != null)
							{
								this.getCommContext().addException(se);
							}
							
							// The blacklist check takes precedence; re-auth is only considered
							// when not blacklisted. If either check throws, validated and
							// okToReAuth stay false, which leads to the null return below.
							this._isBlacklistedOrUnsupported = validateResult.checkForBlacklistedOrUnsupported(this.getCommContext());
							if(!this._isBlacklistedOrUnsupported)
							{
								okToReAuth = validateResult.checkForUnauthorizedAndOKToReAuth(this.getCommContext());
							}
						}
						catch(Exception e)
						{
							this.getCommContext().addException(e);
							Log.e(Constants.TAG, "AuthFlow: failed", e);
						}
					}
	
					if(this._isBlacklistedOrUnsupported)
					{
						// Permanently blacklisted or unsupported. Not
						// allowed to use Getjar
						userAccessId = null;
					}
					else if(validated)
					{
						// Use the id
						String.format("AuthFlow: userAccessValidate(%1$s) validated, setting the ID on the CommContext", userAccessId);
			
						this.getCommContext().setUserAccessId(userAccessId);
						
						// Set the user access ID now, so that:
						//		1) Any authorize calls will get the correct ID and not force it to be
						//			recalculated. It was just validated, so we knew it was current)
						//		2) Any authorize calls will not block on the getUserAccessID() method
						//			UNTIL after we're done attempting to find/create/validate the UserAccessID
						AuthCachingManager.getInstance().setUserAccessId(userAccessId, validateResult);
					}
					else if(okToReAuth)
					{
						// User access was cancelled, but it's ok to re-auth
						String.format("AuthFlow: userAccessValidate(%1$s) returned 'unauthorized-and-ok-to-reauth', " +
									  "deleting local IDs and attempting findOrCreateUserAccess()",
									  userAccessId);
						
						// Clear cache
						AuthCachingManager.getInstance().clearCache();
						
						// And reset the user access ID and try to find/create again
						findOrCreateUserAccess();
					}
					else
					{
						// User access was cancelled, and it isn't OK to
						// re-auth. The user MUST take some action to get
						// their account reinstated. Return null. The
						// getUserAccessId() should be NULL'ed out by the
						// authorizer.
						String.format("AuthFlow: userAccessValidate(%1$s) failed to validate, returning", userAccessId);
						
						// Returns directly, skipping the final read of the id from the
						// CommContext.
						return null;
					}
				}
				else
				{
					// The auth call wasn't made, so don't try to 
					// validate the values
					
					String.format("AuthFlow: Using cached UserAccess.id value [%1$s]", userAccessId);
					
					this.getCommContext().setUserAccessId(userAccessId);
				}
			}
		
			// Find/create may also set the blacklist flag. Otherwise the result is read from the
			// CommContext rather than the local variable, because find/create store the new id
			// only there and in the cache.
			if(this._isBlacklistedOrUnsupported)
			{
				userAccessId = null;
			}
			else
			{
				// Now either read or validate was successful, or 
				// a create was performed. The UserAccess.ID value 
				// should therefore be set

				userAccessId = this.getCommContext().getUserAccessId();
			}
		}
		catch(Exception e)
		{
			Log.e(Constants.TAG, "AuthFlow: validateOrEnsureInternal() failed", e);
			// Every failure, including the IllegalStateExceptions above, collapses to null;
			// details are only logged.
			userAccessId = null;
		}
		
		return(userAccessId);
	}
	
	/**
	 * Tries userAccessFind first and falls back to userAccessEnsure when find yields no non-empty
	 * id. It skips the create only when find reports blacklisted/unsupported. Outcomes are
	 * reported only through the CommContext, the cache and _isBlacklistedOrUnsupported.
	 */
	private void findOrCreateUserAccess() throws Exception
	{
		boolean result = false;
		
		//
		// Need to find/create a new user access ID
		// 
		Result findResult = AuthorizationServiceProxy.getInstance().userAccessFind(this.getCommContext(), this).get();
		
		if(findResult == null)
		{
			throw(new IllegalStateException("AuthFlow: userAccessFind() failed to get results"));
		}
		
		if(findResult.isSuccessfulResponse())
		{
			try
			{
				String userAccessId = this.getIdFromReturn(findResult);
				
				// A successful find with a null or empty id leaves result false, so a create is
				// attempted.
				if(!StringUtility.isNullOrEmpty(userAccessId))
				{
					result = true;
					
					this.getCommContext().setUserAccessId(userAccessId);
					
					// Set the user access ID now, so that:
					//		1) Any authorize calls will get the correct ID and not force it to be
					//			recalculated. It was just validated, so we knew it was current)
					//		2) Any authorize calls will not block on the getUserAccessID() method
					//			UNTIL after we're done attempting to find/create/validate the UserAccessID
					AuthCachingManager.getInstance().setUserAccessId(userAccessId, findResult);
					
					AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
					AuthCachingManager.getInstance().setClaimsFromResult(findResult);
				}
			}
			catch(Exception e)
			{
				this.getCommContext().addException(e);
				Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
			}
		}
		else 
		{
			try
			{
				result = false;
				ServiceException se = RequestUtilities.getServicesException(findResult);
				if (se != null)
				{
					this.getCommContext().addException(se);
				}
				
				this._isBlacklistedOrUnsupported = findResult.checkForBlacklistedOrUnsupported(this.getCommContext());
				if(this._isBlacklistedOrUnsupported)
				{
					return;
				}
			}
			catch(Exception e)
			{
				// If the blacklist check itself throws, a create is still attempted.
				result = false;
				this.getCommContext().addException(e);
				Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
			}
		}
		
		if(!result)
		{
			//
			// Need to create a new user access ID
			// 
			Result createResult = AuthorizationServiceProxy.getInstance().userAccessEnsure(this.getCommContext(), this).get();
			
			if(createResult == null)
			{
				throw(new IllegalStateException("AuthFlow: userAccessCreate() failed to get results"));
			}
			
			if(createResult.isSuccessfulResponse())
			{
				try
				{
					String userAccessId = this.getIdFromReturn(createResult);
					
					if(!StringUtility.isNullOrEmpty(userAccessId))
					{
						result = true;
						
						this.getCommContext().setUserAccessId(userAccessId);
						
						// Set the user access ID now, so that:
						//		1) Any authorize calls will get the correct ID and not force it to be
						//			recalculated. It was just validated, so we knew it was current)
						//		2) Any authorize calls will not block on the getUserAccessID() method
						//			UNTIL after we're done attempting to find/create/validate the UserAccessID
						AuthCachingManager.getInstance().setUserAccessId(userAccessId, createResult);
						
						AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
						AuthCachingManager.getInstance().setClaimsFromResult(createResult);
					}
					else
					{
						// Caught just below and recorded on the CommContext instead of
						// propagating.
						throw(new IllegalStateException("AuthFlow: Call to 'user_accesses.create' resulted in a null or empty user access ID"));
					}
				}
				catch(Exception e)
				{
					result = false;
					this.getCommContext().addException(e);
					Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
				}
			}
			else 
			{
				try
				{
					ServiceException se = RequestUtilities.getServicesException(createResult);
					if (se != null)
					{
						this.getCommContext().addException(se);
					}
					
					// A failed create sets the blacklist flag from this response; nothing else is
					// stored.
					this._isBlacklistedOrUnsupported = createResult.checkForBlacklistedOrUnsupported(this.getCommContext());
				}
				catch(Exception e)
				{
					result = false;
					this.getCommContext().addException(e);
					Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
				}
			}
		}
	}
	
	/**
	 * Attempts to extract the id value from the result
	 * @param result The result of a find/create call
	 * @return The id from the {@link Result}, or NULL if it couldn't be obtained
	 */
	private String getIdFromReturn(Result result)
	{
		String id = null;
		
		if(result != null)
		{
			// JSON errors are swallowed, giving null.
			try
			{
				// isNull is true for both a missing key and a JSON null, so either gives a null
				// id.
				if(result.getResponseJson()!= null && !result.getResponseJson().isNull("return"))
				{
					JSONObject jsonResult = result.getResponseJson().getJSONObject("return");
					
					if(jsonResult != null && jsonResult.has("user_access_id"))
					{
						id = jsonResult.getString("user_access_id");
						
						String.format("AuthFlow: getIdFromReturn: %1$s", id);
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
