// Stands in for the Facebook Android SDK 3 request methods.
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
