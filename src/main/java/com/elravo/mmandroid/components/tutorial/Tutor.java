/*
 * Constants that name tutorial targets. Buttons, tabs and popup controls are Android view ids
 * taken from R. Locations and objects are plain integers that the tutorial views compare against a
 * step's target id.
 */
package com.elravo.mmandroid.components.tutorial;

import com.elravo.mmandroid.R;

public class Tutor {

    public static final int TAB_BOSS_MY_FIGHTS = R.id.tab_boss2;

    public static final int BUTTON_BOSS_UP = R.id.button_boss_up;

    public static final int BUTTON_BOSS_MY_FIGHTS = R.id.button_boss_my_fights;
    public static final int BUTTON_BOSS_MY_INVITES = R.id.button_boss_my_invites;
    public static final int BUTTON_BOSS_BLACK_LIST = R.id.button_boss_black_list;
    public static final int BUTTON_BOSS_BLACK_LIST_DELETE = R.id.boss_black_list_delete;
    public static final int BUTTON_BOSS_HIT = R.id.button_boss_hit;

    public static final int BUTTON_DIALOG_YES = R.id.popup_yes;

    public static final int BUTTON_OK = R.id.popup_ok;

    public static final int BUTTON_TEAM_MAKE = R.id.button_team_make;

    public static final int BUTTON_CANCEL = R.id.button_cancel;

    public static final int BUTTON_INVENTORY_ITEM = R.id.inventory_tab_cellar_item2;

    public static final int BUTTON_EXPLORE = R.id.button_explore;

    public static final int BUTTON_UNLOCK = R.id.room_unlock;

    public static final int BUTTON_FRIENDS = R.id.friends_button;

    public static final int BUTTON_INVENTORY = R.id.button_inventory;
    //-------locations----------------------------------------
    public static final int LIVING_ROOM_ID = 1;
    public static final int KITCHEN_ROOM_ID = 755;
    public static final int GARAGE_ROOM_ID = 792;

    //-------objects----------------------------------------
    public static final int ROOM_ITEM_FIND_LIST_ID = 11;

	/**
	 * TutorHoleView multiplies its scale by LiquidStorage.SCALE when its targetId equals IMP1.
	 */
	public static final int IMP1 = 201;

    public static final int INSTUMENT_LIST_ID = 12;

    public static final int ROOM_ITEM_FIRST_ID = 21;
    public static final int ROOM_ITEM_SECOND_ID = 22;
    public static final int QUEST_ITEM_ID = 31;
    /**
     * When a step's first target id is NONE_TARGET, tapping the background overlay or the bubble
     * starts that step's action.
     */
    public static final int NONE_TARGET = 0;

    /**
     * The two outdoor targets differ in kind: the first is an R view id and the second is a
     * literal number.
     */
    public static final int OUTDOOR_FIRST = R.id.elevator_button3;
    public static final int OUTDOOR_SECOND = 101;
}
