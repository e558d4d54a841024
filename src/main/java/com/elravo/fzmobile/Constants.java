package com.elravo.fzmobile;

public class Constants {
	/**
	 * Start page of the GI center; BundleCache serves this path from its cache or the embedded
	 * bundle.
	 */
	public static final String GI_CENTER_URL = "http://gicenter.example/gic4/";

	/**
	 * A page of the GI center, opened as the fragment of the start page; PAGE_EMPTY opens the
	 * start page itself.
	 */
	public enum Location {
		PAGE_EMPTY("");

		public final String fragment;

		Location(String fragment) {
			this.fragment = fragment;
		}
	}
}
