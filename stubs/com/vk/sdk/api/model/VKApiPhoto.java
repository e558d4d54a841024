// Stands in for the VK Android SDK photo model.
package com.vk.sdk.api.model;

public class VKApiPhoto extends VKApiAttachment {
	public int id;
	public int owner_id;
}
