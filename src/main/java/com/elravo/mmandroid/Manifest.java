/*
 * Holds the C2D_MESSAGE permission name as a code constant.
 */
package com.elravo.mmandroid;

public final class Manifest { 
	public static final class permission { 
		public static final String C2D_MESSAGE="com.elravo.mmandroid.permission.C2D_MESSAGE"; 
	} 
}
