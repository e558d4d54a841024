/*
 * Four outcomes of a request: OK, HTTP error, network error, unexpected error.
 */
package com.elravo.fzmobile.http;

public enum ResponseStatus {
	OK,
	HTTP_ERROR,
	NETWORK_ERROR,
	UNEXPECTED_ERROR
}
