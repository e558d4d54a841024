// Stands in for the Facebook Android SDK 3 graph user.
package com.facebook.model;

import org.json.JSONObject;

/**
 * Reads fields from the wrapped JSON; absent keys give null.
 */
public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}

	public String getLink() {
		return getInnerJSONObject().optString("link", null);
	}

	public GraphPlace getLocation() {
		JSONObject location = getInnerJSONObject().optJSONObject("location");
		return location == null ? null : new GraphPlace(location);
	}
}
