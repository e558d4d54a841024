/*
 * Holds the tutorial's shared constants and enums: window classes, arrow directions, NPC image
 * names, and screen positions for the NPC and its speech bubble. Location values are computed
 * once, when the enum is first loaded, from the manager's screen size and the extra-full-HD flag.
 * The screen must therefore be measured before then, or those positions are built from zero sizes.
 */
package com.elravo.mmandroid.components.tutorial;

import com.elravo.mmandroid.data.LiquidStorage;

public class TutorialParams {

	public static final int STEP_WITHOUT_BKG = 7;

	/**
	 * UnlockRoomWindow is the one class that TutorialManager.checkBlocked treats as blocking
	 * buttons.
	 */
	public static enum Class {
	    None,
        AndEngineLayoutActivity,
		Activity_Room,
		OpenRoomWindow,
		FinishRoomWindow,
		QuestInfoWindow,
		UnlockRoomWindow,
		LevelUpDialog,
		InventoryWindow,
		BossBattleWindow;
	};

	public static enum Arrow {
		DOWN, UP, LEFT, RIGHT, NONE
	};

	public static enum Npc {

		/**
		 * Each constant carries the name returned by getName, which differs from the constant's
		 * own name.
		 */
		CATHERINE("Catherine"), OOLLE("Oolle"), ALCHIMIST("Alchimist"), IMP("Arsen");

		private String fileName;

		public String getName() {
			return fileName;
		}

		private Npc(final String fileName) {
			this.fileName = fileName;
		}
	};

	/**
	 * Each constant holds a top margin, whether it is mirrored, and the bubble's left and top
	 * offset. Example: LEFT_MIDDLE on a 720 px high screen takes the taller branch, giving a
	 * bubble top of 360 - 80 = 280; at 600 px it gives 300 - 140 = 160.
	 */
	public static enum Location {

		LEFT_TOP(TutorialManager.SCR_HEIGHT, false, 0, 0), 
		LEFT_MIDDLE(50, false, 70, TutorialManager.SCR_HEIGHT > 650 ? TutorialManager.SCR_HEIGHT / 2 - 80 : TutorialManager.SCR_HEIGHT / 2 - 140), 
		LEFT_BOTTOM(0, false, 120, TutorialManager.SCR_HEIGHT - 200), 
		RIGHT_TOP(TutorialManager.SCR_HEIGHT, true, 0, 0), 
		RIGHT_MIDDLE(50, true, TutorialManager.SCR_WIDTH - 590, TutorialManager.SCR_HEIGHT / 2), 
		RIGHT_BOTTOM(0, true, TutorialManager.SCR_WIDTH - 630, TutorialManager.SCR_HEIGHT - 200), 
		
		LEFT_TOP_HD		(TutorialManager.SCR_HEIGHT, false, 0, 0), 
		LEFT_MIDDLE_HD	(LiquidStorage.isExtraFullHD() ? 400 : 230, false, 160, TutorialManager.SCR_HEIGHT / 2 - 80),
		LEFT_BOTTOM_HD	(LiquidStorage.isExtraFullHD() ? 150 : 100, false, LiquidStorage.isExtraFullHD() ? 170 : 130, TutorialManager.SCR_HEIGHT - (LiquidStorage.isExtraFullHD() ? 220 : 250)), 
		RIGHT_TOP_HD	(TutorialManager.SCR_HEIGHT, true, 0, 0), 
		RIGHT_MIDDLE_HD	(50, 	true, 	TutorialManager.SCR_WIDTH - 590, 	TutorialManager.SCR_HEIGHT / 2), 
		RIGHT_BOTTOM_HD	(LiquidStorage.isExtraFullHD() ? 200 : 100, true, 	LiquidStorage.isExtraFullHD() ? TutorialManager.SCR_WIDTH - 630 - 550 : TutorialManager.SCR_WIDTH - 630 - 350, 	TutorialManager.SCR_HEIGHT - 200 - 200), 
		
		LEFT_MIDDLE_HD_DIALOG (LiquidStorage.isExtraFullHD() ? 600 : 370, false, 80, TutorialManager.SCR_HEIGHT / 2 - 80 - (LiquidStorage.isExtraFullHD() ? 220 : 120)), 
		LEFT_BOTTOM_HD_DIALOG (LiquidStorage.isExtraFullHD() ? 700 : 300, false, 150, TutorialManager.SCR_HEIGHT - (LiquidStorage.isExtraFullHD() ? 950 : 550));

		private int marginTop = 0;
		private boolean isMirror = false;
		private int marginBubbleLeft = 0;
		private int marginBubbleTop = 0;

		public int getMarginTop() {
			return marginTop;
		}

		public boolean getIsMirror() {
			return isMirror;
		}
		
		public int getMarginBubbleLeft() {
			return marginBubbleLeft;
		}
		
		public int getMarginBubbleTop() {
			return marginBubbleTop;
		}

		private Location(final int marginTop, final boolean isMirror, final int marginBubbleLeft, final int marginBubbleTop) {
			this.marginTop = marginTop;
			this.isMirror = isMirror;
			this.marginBubbleLeft = marginBubbleLeft;
			this.marginBubbleTop = marginBubbleTop;
		}

	};
	
	public static String PATH_TO_HOLE_IMAGE = "gfx/night/night_256.png"; 
	public static float  SCALE_FOR_HOLE = 1.0f;
	
	/**
	 * The six standard positions; fullHDlocations below keeps the same order for its first six
	 * entries and adds two dialog positions.
	 */
	public static Location[] locations = new Location[] {
		Location.LEFT_TOP,
		Location.LEFT_MIDDLE,
		Location.LEFT_BOTTOM,
		Location.RIGHT_TOP,
		Location.RIGHT_MIDDLE,
		Location.RIGHT_BOTTOM 
	};
	
	public static int TUTOR_STEP_DELAY_DIALOG   = 40;
	/**
	 * Delay in milliseconds before TutorialManager.tryToReInitStepView rebuilds a step view.
	 */
	public static int TUTOR_STEP_DELAY_ACTIVITY = 10;

	/**
	 * Every target is touchable except the find-list id.
	 */
	public static boolean isToucheableTarget(int targetId) {
		boolean result = true;
		switch (targetId) {
			// target that must not react to touches
			case Tutor.ROOM_ITEM_FIND_LIST_ID:
				result = false;
				break;

			default:
				break;
		}
		return result;
	}
	
	public static Location[] fullHDlocations = new Location[] { 
		Location.LEFT_TOP_HD, 
		Location.LEFT_MIDDLE_HD,
		Location.LEFT_BOTTOM_HD, 
		Location.RIGHT_TOP_HD, 
		Location.RIGHT_MIDDLE_HD,
		Location.RIGHT_BOTTOM_HD,
		Location.LEFT_MIDDLE_HD_DIALOG,
		Location.LEFT_BOTTOM_HD_DIALOG
	};
	
	public static boolean IS_USE_BACKBGROUND = true;

};
