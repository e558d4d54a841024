// Stands in for the AdColony 2 SDK ad listener.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdAttemptFinished(AdColonyAd ad);

	void onAdColonyAdStarted(AdColonyAd ad);
}
