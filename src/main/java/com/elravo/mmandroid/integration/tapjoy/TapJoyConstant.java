/*
 * Holds the app id and secret passed to TapjoyConnect.requestTapjoyConnect when TapJoyManager is
 * created.
 */
package com.elravo.mmandroid.integration.tapjoy;

public interface TapJoyConstant {

	public static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String TAPJOY_SECRET = "YOUR_TAPJOY_SECRET";
	
	
}
