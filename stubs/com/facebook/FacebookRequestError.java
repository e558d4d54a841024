// Stands in for the Facebook Android SDK 3 request error.
package com.facebook;

/**
 * Keeps only category and message, unlike the SDK class, which also carries error codes.
 */
public class FacebookRequestError {
	public enum Category {
		AUTHENTICATION_RETRY,
		AUTHENTICATION_REOPEN_SESSION,
		PERMISSION,
		SERVER,
		THROTTLING,
		OTHER,
		BAD_REQUEST,
		CLIENT
	}

	private final Category category;
	private final String errorMessage;

	FacebookRequestError(Category category, String errorMessage) {
		this.category = category;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Category getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: category: " + category + ", errorMessage: " + errorMessage + "}";
	}
}
