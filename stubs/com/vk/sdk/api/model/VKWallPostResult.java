// Stands in for the VK Android SDK wall post result.
package com.vk.sdk.api.model;

public class VKWallPostResult {
	public int post_id;
}
