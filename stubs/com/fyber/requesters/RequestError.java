// Stands in for the Fyber SDK request error.
package com.fyber.requesters;

public class RequestError {
	private final String description;

	public RequestError(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
