/*
 * Mutable result holder filled by HttpManager's execute methods.
 */
package com.elravo.fzmobile.http;

import java.io.InputStream;

public class HttpResponse2 {
	public ResponseStatus status;
	public InputStream  stream;
	public String contentType;
	public String body;
	public int code;
}
