// Stands in for the Fyber SDK ad formats.
package com.fyber.ads;

public enum AdFormat {
	OFFER_WALL
}
