// Stands in for the VK Android SDK error.
package com.vk.sdk.api;

public class VKError {
	public int errorCode;
	public String errorMessage;
	public String errorReason;
	public Exception httpError;

	public VKError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "VKError (" + errorCode + ") " + errorMessage + (errorReason != null ? " reason: " + errorReason : "");
	}
}
