// Stands in for the VK Android SDK photo list.
package com.vk.sdk.api.model;

public class VKPhotoArray extends VKList<VKApiPhoto> {
}
