/*
 * Ordered, growable list of HTTP headers taken from the constructor's arguments.
 */
package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestHeaders {
	private final List<HttpHeader> headers;

	public RequestHeaders(HttpHeader... headers) {
		// Arrays.asList is fixed-size; the ArrayList copy lets callers add headers.
		this.headers = new ArrayList<HttpHeader>(Arrays.asList(headers));
	}

	public int size() {
		return headers.size();
	}

	public List<HttpHeader> getHeaders() {
		return headers;
	}
}
