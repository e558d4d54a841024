package com.elravo.mmandroid.integration.getjar;

import com.elravo.mmandroid.integration.getjar.GetJarPageProducer.GetJarPageType;
import com.beltetor.sdk.User;
import com.beltetor.sdk.listener.EnsureUserAuthListener;

/**
 * Class Name: CustomEnsureUserAuthListener <br/>
 * Overview: Defines/implements a listener for the ensureUserAsync method. <br/>
 */
public final class CustomEnsureUserAuthListener implements EnsureUserAuthListener
{
	private GetJarPageType pageType;

	/**
	 * Constructor
	 * 
	 * @param page
	 */
	public CustomEnsureUserAuthListener(GetJarPageType page) {
		pageType = page;
	}

	@Override
	public void userAuthCompleted(User user)
	{
		if (user != null)
		{
			GetJarPageProducer.createAndShowPage(pageType);
		} else {
			GetJarSDKManager.getInstance().showPage(pageType);
		}
	}
}
