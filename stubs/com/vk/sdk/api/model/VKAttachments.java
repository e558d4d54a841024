// Stands in for the VK Android SDK attachment list.
package com.vk.sdk.api.model;

import java.util.ArrayList;
import java.util.Arrays;

public class VKAttachments extends ArrayList<VKApiAttachment> {
	public VKAttachments(VKApiAttachment... attachments) {
		super(Arrays.asList(attachments));
	}
}
