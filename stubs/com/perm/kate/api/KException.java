// Stands in for the Kate VK API library's error answer.
package com.perm.kate.api;

public class KException extends Exception {
	public int error_code;

	public KException(int error_code, String message) {
		super(message);
		this.error_code = error_code;
	}
}
