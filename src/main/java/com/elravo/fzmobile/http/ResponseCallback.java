/*
 * Receives a request's reply, split into success and failure handlers.
 */
package com.elravo.fzmobile.http;

public interface ResponseCallback {
	void onSuccess(HttpResponse2 response);

	void onFailure(HttpResponse2 response);
}
