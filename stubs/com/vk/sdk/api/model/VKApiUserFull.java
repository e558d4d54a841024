// Stands in for the VK Android SDK user model.
package com.vk.sdk.api.model;

public class VKApiUserFull {
	public int id;
	public String first_name;
	public String last_name;
	public String nickname;
	public String photo_50;
}
