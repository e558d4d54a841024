/*
 * Holds one private static flag, requestFinished, initialised to true.
 */
package com.elravo.mmandroid.integration;

public class SponsorpayManager {

	private static boolean requestFinished = true;

}
