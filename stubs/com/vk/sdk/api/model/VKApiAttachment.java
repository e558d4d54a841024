// Stands in for the VK Android SDK attachment model.
package com.vk.sdk.api.model;

public abstract class VKApiAttachment {
}
