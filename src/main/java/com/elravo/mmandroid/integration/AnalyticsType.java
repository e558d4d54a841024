/*
 * Enumerates four analytics kinds; the enum carries no data or behaviour.
 */
package com.elravo.mmandroid.integration;

public enum AnalyticsType {
	GISTAT,
	OFFERWALL,
	GOOGLE,
	FLURRY
}
