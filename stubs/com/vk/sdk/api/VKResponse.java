// Stands in for the VK Android SDK response.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
	public JSONObject json;
	public String responseString;
	public Object parsedModel;
}
