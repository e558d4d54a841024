// Stands in for the VK Android SDK link attachment.
package com.vk.sdk.api.model;

public class VKApiLink extends VKApiAttachment {
	public String url;

	public VKApiLink(String url) {
		this.url = url;
	}
}
