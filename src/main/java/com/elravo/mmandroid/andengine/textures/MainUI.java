/*
 * Holds int constants that name regions of the main UI texture pack by number; as static final
 * ints in an interface they are compile-time constants, so code that reads them keeps the old
 * values until it is recompiled.
 */
package com.elravo.mmandroid.andengine.textures;

/**
 * Region ids of the gfx/ui/main_ui.xml texture pack.
 */
public interface MainUI {
	public static final int BT_ADD_ENERGY_ID = 0;
	public static final int BT_ADD_ENERGY_RU_ID = 1;
	/**
	 * The nine avatar regions take consecutive ids 2 to 10, so avatar n is AVA_0_ID + n; avatar 3
	 * is 2 + 3 = 5.
	 */
	public static final int AVA_0_ID = 2;
	public static final int AVA_1_ID = 3;
	public static final int AVA_2_ID = 4;
	public static final int AVA_3_ID = 5;
	public static final int AVA_4_ID = 6;
	public static final int AVA_5_ID = 7;
	public static final int AVA_6_ID = 8;
	public static final int AVA_7_ID = 9;
	public static final int AVA_8_ID = 10;
	public static final int BT_PLUS_ID = 11;
	public static final int BT_SETTINGS_ID = 12;
	public static final int BT_SETTINGS_PRESSED_ID = 13;
	public static final int COVER_TOP_ID = 14;
	public static final int ELEVATOR_ARROW_ID = 15;
	public static final int ELEVATOR_BOARD_ID = 16;
	public static final int ELEVATOR_BT_FLOOR_ID = 17;
	public static final int ELEVATOR_BT_FLOOR_SELECTED_ID = 18;
	public static final int ELEVATOR_BT_MAIN_ID = 19;
	public static final int ELEVATOR_CABIN_ID = 20;
	public static final int ELEVATOR_COGWHEEL_ID = 21;
	public static final int ENERGY_BAR_ID = 22;
	public static final int EXP_BAR_ID = 23;
	/**
	 * Numbering jumps from 23 to 27 here; panels 1 to 4 are 27 to 30, so panel n is 26 + n.
	 */
	public static final int STATUS_PANEL_1_ID = 27;
	public static final int STATUS_PANEL_2_ID = 28;
	public static final int STATUS_PANEL_3_ID = 29;
	public static final int STATUS_PANEL_4_ID = 30;
}
