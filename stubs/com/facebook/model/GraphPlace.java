// Stands in for the Facebook Android SDK 3 graph place.
package com.facebook.model;

import org.json.JSONObject;

public class GraphPlace extends GraphObject {
	public GraphPlace(JSONObject json) {
		super(json);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}
}
