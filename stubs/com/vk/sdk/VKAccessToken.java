// Stands in for the VK Android SDK access token of the signed-in user.
package com.vk.sdk;

public class VKAccessToken {
	public String accessToken;
	public String userId;

	VKAccessToken(String accessToken, String userId) {
		this.accessToken = accessToken;
		this.userId = userId;
	}

	public static VKAccessToken currentToken() {
		return VKSdk.token;
	}

	@Override
	public String toString() {
		return "VKAccessToken{userId=" + userId + "}";
	}
}
