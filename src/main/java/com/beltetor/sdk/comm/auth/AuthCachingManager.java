/*
 * Keeps auth-flow state in a process-wide singleton backed by two named CachingManager stores. One
 * store holds the auth token, user access id, device id and a Base64-serialized provider-and-data
 * object; the other holds claims and capabilities. initialize must run before getInstance, which
 * otherwise throws. Claims from a successful result replace the whole claims-and-caps store, and
 * an "ExpiresOn" claim sets the TTL used both for those entries and for the user access id. Token
 * and access id are read only while unexpired, while device id and provider data are read whatever
 * their expiry.
 */
package com.beltetor.sdk.comm.auth;

import android.content.Context;
import android.util.Log;

import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.CacheEntry;
import com.beltetor.sdk.data.CachingManager;
import com.beltetor.sdk.exceptions.CachingException;
import com.beltetor.sdk.utilities.Base64;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides access to a custom cache used to store authentication-specific information
 */
final class AuthCachingManager {
	/**
	 * The singleton instance of this class.
	 */
	private static AuthCachingManager _Instance = null;

	/**
	 * Keys used globally by the auth flow to store specific cache values
	 */
	private static final String _KeyAuthenticationToken = "authenticationToken";
	private static final String _KeyUserAccessID = "userAccessId";
	private static final String _KeyUserDeviceID = "userDeviceId";
	private static final String _KeyUserAuthProviderAndData = "userAuthProviderAndData";

	/**
	 * Keys used for storing cache information relating to claims and caps
	 */
	private static final String _KeyPrefixClaims = "claims.";
	/**
	 * Both prefixes share one store and tell claims from capabilities, so getCapabilities can
	 * strip "capabilities." and return a cached "capabilities.x" under key "x".
	 */
	private static final String _KeyPrefixCaps = "capabilities.";

	/**
	 * The instance of the {@link CachingManager} class used to retrieve
	 * authentication-specific cache values.
	 */
	private final CachingManager _authCachingManager;

	/**
	 * The instance of the {@link CachingManager} class used to retrieve 
	 * current user claims and capabilities.
	 */
	private final CachingManager _claimsAndCapsCachingManager;

	/**
	 * Reached only through initialize, so a null context fails there on the first call.
	 */
	private AuthCachingManager(Context androidContext) {
		if (androidContext == null) {
			throw new IllegalArgumentException("'androidContext' can not be NULL");
		}

		// Separate named stores let setClaimsFromResult wipe every claims and caps entry with
		// removeCacheEntries without touching the token or ids.
		this._authCachingManager = new CachingManager(androidContext, "authCache");
		this._claimsAndCapsCachingManager = new CachingManager(androidContext, "claimsAndCapsCache");
	}

	/**
	 * Initializes the singleton instance of this class
	 * 
	 * @param androidContext
	 *            The application's execution context
	 */
	protected static synchronized void initialize(Context androidContext) {
		// The first call wins; later calls keep the existing instance and ignore the context they
		// pass.
		if (_Instance == null) {
			_Instance = new AuthCachingManager(androidContext);
		}
	}

	/**
	 * Throws IllegalStateException until initialize has run at least once.
	 */
	protected static AuthCachingManager getInstance() {
		if (_Instance == null) {
			throw new IllegalStateException("AuthenticationCachingManager.initialize() must be called first");
		}

		return _Instance;
	}

	protected String getAuthToken() {
		CacheEntry authTokenEntry = this._authCachingManager.getUnexpiredCacheEntry(_KeyAuthenticationToken);

		String authToken = null;

		if (authTokenEntry == null) {
			authToken = null;
		} else {
			authToken = authTokenEntry.getValue();

			// An empty stored value is treated like a missing or expired one, so callers only ever
			// see null or a non-empty token.
			if (StringUtility.isNullOrEmpty(authToken)) {
				authToken = null;
			}
		}

		return authToken;
	}

	/**
	 * timeToLive is passed through unchanged, in the same milliseconds that getTTLFromResultBody
	 * produces.
	 */
	protected void setAuthToken(String authToken, Long timeToLive) {
		this._authCachingManager.updateCache(_KeyAuthenticationToken, authToken, timeToLive, null, null);
	}

	protected void deleteAuthToken() {
		this._authCachingManager.removeCacheEntry(_KeyAuthenticationToken);
	}

	protected String getUserAccessId() {
		CacheEntry userAccessId = this._authCachingManager.getUnexpiredCacheEntry(_KeyUserAccessID);

		String retUserAccessId = null;

		if (userAccessId == null) {
			retUserAccessId = null;
		} else {
			retUserAccessId = userAccessId.getValue();

			if (StringUtility.isNullOrEmpty(retUserAccessId)) {
				retUserAccessId = null;
			}
		}

		return retUserAccessId;
	}

	protected void setUserAccessId(String userAccessId, Result sourceResult) {
		// Falls back to a TTL of 48 hours when the result carries no expiration claim
		Long ttl = getTTLFromResultBody(sourceResult, 172800000L);

		this._authCachingManager.updateCache(_KeyUserAccessID, userAccessId, ttl, null, null);
	}

	protected String getUserDeviceId() {
		// Uses getCacheEntry rather than getUnexpiredCacheEntry, so the device id is returned
		// regardless of expiry; it is also stored with a Long.MAX_VALUE TTL.
		CacheEntry userDeviceId = this._authCachingManager.getCacheEntry(_KeyUserDeviceID);

		String retUserDeviceId = null;

		if (userDeviceId == null) {
			retUserDeviceId = null;
		} else {
			retUserDeviceId = userDeviceId.getValue();

			if (StringUtility.isNullOrEmpty(retUserDeviceId)) {
				retUserDeviceId = null;
			}
		}

		return retUserDeviceId;
	}

	protected void setUserDeviceId(String userDeviceId) {
		this._authCachingManager.updateCache(_KeyUserDeviceID, userDeviceId, Long.MAX_VALUE, null, null);
	}

	/**
	 * Gets a cached instance of a {@link UserAuthProviderAndDataCacheEntry} if any exists.
	 * 
	 * @return A cached instance of {@link UserAuthProviderAndDataCacheEntry}; otherwise, null.
	 */
	public UserAuthProviderAndDataCacheEntry getUserAuthProviderAndData() {		
		UserAuthProviderAndDataCacheEntry retObj = null;
		
		CacheEntry userAuthDataEntry = this._authCachingManager.getCacheEntry(_KeyUserAuthProviderAndData);
		
		if(userAuthDataEntry != null) {
			String serialData = userAuthDataEntry.getValue();
			
			if(!StringUtility.isNullOrEmpty(serialData)){
				try{
					// Any decode or cast failure is logged and yields null, so a corrupt entry
					// looks the same to callers as no entry.
					retObj = (UserAuthProviderAndDataCacheEntry) Base64.decodeToObject(serialData);
				}catch(Exception ex){
					Log.e(Constants.TAG, "AuthFlow: Deserialization of UserAuthProviderAndDataCacheEntry failed", ex);
				}
			}
		}
		
		return retObj;
	}

	/**
	 * Sets the cache value for user auth data
	 * 
	 * @param providerAndData
	 *            The cache entry object used by the user auth providers
	 */
	protected void setUserAuthProviderAndData(UserAuthProviderAndDataCacheEntry providerAndData) {
		String serialUserAuth = null;
		
		try {
			serialUserAuth = Base64.encodeObject(providerAndData);
		} catch (IOException e) {
			// An encoding failure is rethrown as CachingException, and nothing is written to the
			// cache.
			throw new CachingException(e);
		}		

		this._authCachingManager.updateCache(_KeyUserAuthProviderAndData, serialUserAuth, Long.MAX_VALUE, null, null);
	}

	/**
	 * Leaves the provider-and-data entry and the whole claims-and-caps store in place.
	 */
	protected void clearCache() {
		this._authCachingManager.removeCacheEntry(_KeyAuthenticationToken);
		this._authCachingManager.removeCacheEntry(_KeyUserAccessID);
		this._authCachingManager.removeCacheEntry(_KeyUserDeviceID);
	}

	protected Map<String, String> getCapabilities() {
		HashMap<String, String> resultMap = new HashMap<String, String>();
		
		List<CacheEntry> entries = null;
		try {
			entries = this._claimsAndCapsCachingManager.getAllCacheEntries();
		} catch (URISyntaxException e) {
			throw new CachingException(e);
		}

		// Entries under the claims prefix are skipped; the caller gets an unmodifiable view of a
		// freshly built map.
		for (CacheEntry entry : entries) {
			if (entry.getName().startsWith(_KeyPrefixCaps)) {
				resultMap.put(entry.getName().substring(_KeyPrefixCaps.length()), entry.getValue());
			}
		}

		return Collections.unmodifiableMap(resultMap);
	}

	protected void setClaimsFromResult(Result result) {
		if (result == null) {
			throw new IllegalArgumentException("'result' cannot be NULL");
		}

		if (!result.isSuccessfulResponse()) {
			throw new IllegalArgumentException("setClaimsFromResult() can only be called for a successful response");
		}

		if (result.getResponseJson() == null) {
			throw new IllegalArgumentException("setClaimsFromResult() can only be called for a result with a response body");
		}

		// The argument checks above throw before this point, so an invalid result never clears the
		// store. A valid response lacking "return" leaves the store empty.
		this._claimsAndCapsCachingManager.removeCacheEntries();
		
		// Falls back to a TTL of 48 hours when the result carries no expiration claim
		Long ttl = getTTLFromResultBody(result, 172800000L);

		try {
			// JSON errors here are logged, not thrown, so a partly parsed body can leave only the
			// claims cached without the capabilities.
			if (result != null && result.isSuccessfulResponse() && result.getResponseJson() != null && result.getResponseJson().has("return")) {
				if (result.getResponseJson().getJSONObject("return").has("claims")) {
					JSONArray claims = result.getResponseJson().getJSONObject("return").getJSONArray("claims");

					this.addClaimsToCache(claims, _KeyPrefixClaims, ttl);

				}

				if (result.getResponseJson().getJSONObject("return").has("capabilities")) {
					// Capabilities use the same key/value element shape as claims and share the
					// same TTL.
					JSONArray claims = result.getResponseJson().getJSONObject("return").getJSONArray("capabilities");

					this.addClaimsToCache(claims, _KeyPrefixCaps, ttl);
				}
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "AuthFlow: setClaimsFromResult() failed", e);
		}
	}

	/**
	 * ttl is a primitive long, so a null Long from the caller fails when unboxed;
	 * getTTLFromResultBody never returns a negative value.
	 */
	private void addClaimsToCache(JSONArray claims, String keyPrefix, long ttl) {
		if (claims == null) {
			throw new IllegalArgumentException("'claims' cannot be NULL");
		}

		if (StringUtility.isNullOrEmpty(keyPrefix)) {
			throw new IllegalArgumentException("'keyPrefix' cannot be NULL or empty");
		}

		if (ttl < 0) {
			throw new IllegalArgumentException("'ttl' cannot be less than zero");
		}

		// Each element has its own try, so one malformed element is logged and skipped while the
		// rest are still cached. Elements with an empty key or value are dropped. Example:
		// {"key":"Role","value":"admin"} with prefix "claims." becomes cache key "claims.Role".
		for (int i = 0; i < claims.length(); i++) {
			try {
				JSONObject claim = claims.getJSONObject(i);

				String key = claim.getString("key");
				String value = claim.getString("value");

				if (!StringUtility.isNullOrEmpty(key) && !StringUtility.isNullOrEmpty(value)) {
					String cacheKey = String.format("%1$s%2$s", keyPrefix, key);

					this._claimsAndCapsCachingManager.updateCache(cacheKey, value, ttl, null,  null);
				}
			} catch (Exception e) {
				Log.e(Constants.TAG, "AuthFlow: setClaimsFromResult() failed", e);
			}
		}

	}

	/**
	 * Converts an "ExpiresOn" claim, read as epoch milliseconds, into a remaining lifetime.
	 * Example: ExpiresOn = now + 3,600,000 gives a TTL of 3,600,000 ms, one hour. An expiry
	 * already in the past is clamped to 0. If several ExpiresOn claims appear, the last one read
	 * wins.
	 */
	protected static Long getTTLFromResultBody(Result result, Long defaultTTL) {
		Long retTTL = null;

		try {
			if (result != null && result.isSuccessfulResponse() && result.getResponseJson() != null && result.getResponseJson().has("return") && result.getResponseJson().getJSONObject("return").has("claims")) {
				JSONArray claims = result.getResponseJson().getJSONObject("return").getJSONArray("claims");

				for (int i = 0; i < claims.length(); i++) {
					JSONObject claim = claims.getJSONObject(i);
					String key = claim.getString("key");

					if ("ExpiresOn".equals(key)) {
						long expiresOnEpoch = claim.getLong("value");
						
						retTTL = expiresOnEpoch - System.currentTimeMillis();
						
						if(retTTL <= 0){
							Log.w(Constants.TAG, String.format("AuthFlow: getTTLFromClaimsResult() parsed an ExpiresOn of %1$d resulting in a TTL of %2$d", expiresOnEpoch, retTTL));		
							retTTL = 0l;
						}else{
							Log.i(Constants.TAG, String.format("AuthFlow: getTTLFromClaimsResult() returning a TTL of %1$d", retTTL));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "AuthFlow: getTTLFromClaimsResult() failed", e);
		}

		// The default applies when no ExpiresOn claim was read, including when an exception
		// stopped the parse before one was reached.
		if (retTTL == null) retTTL = defaultTTL;
		
		return retTTL;
	}
}
