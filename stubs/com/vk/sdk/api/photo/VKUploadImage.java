// Stands in for the VK Android SDK image to upload; it is never sent.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
	public final Bitmap image;
	public final VKImageParameters parameters;

	public VKUploadImage(Bitmap image, VKImageParameters parameters) {
		this.image = image;
		this.parameters = parameters;
	}
}
