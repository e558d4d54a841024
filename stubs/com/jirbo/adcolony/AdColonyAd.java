// Stands in for the AdColony 2 SDK ad.
package com.jirbo.adcolony;

public class AdColonyAd {
}
