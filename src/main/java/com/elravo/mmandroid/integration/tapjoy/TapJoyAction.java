/*
 * Holds the action identifier that TapJoyManager.checkAction compares incoming ids against.
 */
package com.elravo.mmandroid.integration.tapjoy;

public interface TapJoyAction {
	
	public static final String TJC_MYSTERY_MANOR_HIT_THE_2D_LEVEL = "c37022ce-832d-45c9-8f32-e8ee1783319c";
	
}
