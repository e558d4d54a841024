package com.beltetor.sdk.comm.auth;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.data.MetadataValue;

import java.util.Map;

/**
 * An authorization provider for Getjar's AUTHORIZE flow
 */
public interface ProviderInterface {

	/**
	 * Gets the comm context to be used by the provider
	 */
	public CommContext getCommContext();

	/**
	 * Gets a map that contains data collected to be used by the implementor of
	 * the UserAuthProviderInterface.
	 * 
	 * @return A map that contains data collected to be used by the implementor
	 *         of the UserAuthProviderInterface.
	 */
	public Map<String, MetadataValue> getProviderData();

	/**
	 * Verifies that all data necessary for a provider request has been collected
	 * 
	 * @return A boolean value indicating whether or not enough data has been collected
	 * to support making a provider-based request
	 */
	public boolean isProviderDataValid();

	/**
	 * Gets a value indicating whether or not a UI is required to complete this task
	 * 
	 * @return A boolean value indicating if a UI is needed
	 */
	public boolean isUINeeded();

	/**
	 * Gets a string value that represents the filter that is to be used for
	 * the provider request.
	 * 
	 * @return A string value that represents the filter that is to be used for
	 * the provider request.
	 */
	public String getProviderFilter();
}
