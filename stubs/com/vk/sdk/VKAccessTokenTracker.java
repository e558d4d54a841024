// Stands in for the VK Android SDK token tracker: it hears each sign-in and sign-out.
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
	public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

	public void startTracking() {
		if (!VKSdk.trackers.contains(this)) {
			VKSdk.trackers.add(this);
		}
	}
}
