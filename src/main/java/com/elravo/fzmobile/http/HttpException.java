package com.elravo.fzmobile.http;

/**
 * A reply with a code outside 2xx; the message carries its code and error body.
 */
public class HttpException extends Exception {

	public HttpException(HttpResponse2 response) {
		super("HTTP error " + response.code + ": " + response.body);
	}
}
