/*
 * Holds one string constant used as a Facebook post type.
 */
package com.elravo.mmandroid.social.facebook;

public class FacebookConstant
{
	public static final String FB_POST_TYPE_ARTIKUL = "ASK_ARTIKUL";
}
