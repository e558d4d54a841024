/*
 * Immutable name and value pair for one query parameter, fixed at construction.
 */
package com.elravo.fzmobile.http;

public class QueryParam {
	private final String name;
	private final String value;

	public QueryParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
