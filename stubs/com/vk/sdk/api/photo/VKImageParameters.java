// Stands in for the VK Android SDK image upload parameters.
package com.vk.sdk.api.photo;

public class VKImageParameters {
	public float quality;

	public static VKImageParameters jpgImage(float quality) {
		VKImageParameters parameters = new VKImageParameters();
		parameters.quality = quality;
		return parameters;
	}
}
