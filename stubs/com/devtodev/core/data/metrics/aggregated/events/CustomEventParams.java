// Stands in for the devtodev analytics SDK event parameters: they are kept nowhere.
package com.devtodev.core.data.metrics.aggregated.events;

import java.util.Date;

public class CustomEventParams {
	public void putDate(String name, Date value) {
	}

	public void putString(String name, String value) {
	}
}
