/*
 * Kinds of event that can grant the user a reward.
 */
package com.elravo.mmandroid.components;

public enum RewardType {
	OFFERWALL, TW_AUTH, FB_AUTH, SCREENSHOT
}
