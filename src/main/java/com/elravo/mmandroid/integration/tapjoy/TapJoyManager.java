/*
 * Lazily opens one Tapjoy connection tagged with the device id, and reports the single known
 * action to it only while the player is at level 2.
 */
package com.elravo.mmandroid.integration.tapjoy;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.tapjoy.TapjoyConnect;

public class TapJoyManager {

	private static TapJoyManager instance;

	public static TapJoyManager getInstance()
	{
		// Not synchronized; the first call runs the connect request with whatever
		// LiquidStorage.getMapActivity() returns at that moment.
		if (instance == null) instance = new TapJoyManager();
		return instance;
	}

	private TapJoyManager()
	{
		
		TapjoyConnect.enableLogging(false);
	    TapjoyConnect.requestTapjoyConnect(LiquidStorage.getMapActivity(), TapJoyConstant.TAPJOY_APP_ID, TapJoyConstant.TAPJOY_SECRET);
	    
	    // Must follow requestTapjoyConnect, which creates the instance that
	    // getTapjoyConnectInstance returns.
	    TapjoyConnect.getTapjoyConnectInstance().setUserID(DeviceUuidFactory.getBigUdid());
	}

	public void checkAction(final String id) 
	{
		// Any other id is ignored; id must be non-null or equals throws.
		if(id.equals(TapJoyAction.TJC_MYSTERY_MANOR_HIT_THE_2D_LEVEL))
		{
			if(UserStorage.getLevel() == 2)
			{
				TapjoyConnect.getTapjoyConnectInstance().actionComplete(id);
			}
		}
	}
	

}
