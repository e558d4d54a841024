/*
 * Holds a rectangle (x, y, width, height) that the tutorial treats as its target, plus an optional
 * source object. It can be built from a point, a Rect, a View or any object. The View constructor
 * turns the view's screen position into coordinates relative to the tutorial root, then calls
 * setHD. On full-HD screens setHD shifts x and y by fixed amounts. The amounts depend on the
 * current step's actionId, read from both TutorialManager and TutorialCellarManager. getTargetRect
 * turns the stored box back into a Rect.
 */
package com.elravo.mmandroid.components.tutorial;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.elravo.mmandroid.components.tutorial.cellar.TutorialCellarManager;
import com.elravo.mmandroid.data.LiquidStorage;

public class TutorTargetView {
	/**
	 * Source object given to the View or Object constructor; it stays null for the point and Rect
	 * constructors.
	 */
	private Object view = null;
	
	private int x;
	private int y;
	private int width;
	private int height;	
	
	public TutorTargetView() {
		
	}
	
	
	/**
	 * Centres a 10x10 box on the point, e.g. (100.4, 50) gives x = round(95.4) = 95 and y =
	 * round(45) = 45.
	 */
	public TutorTargetView(float x, float y) {
		this.width = 10;
		this.height = 10;
		this.x = Math.round(x - width * 0.5f);
		this.y = Math.round(y - height * 0.5f);
	}
	
	public TutorTargetView(Rect rect) {
		this.x = rect.left;
		this.y = rect.top;
		this.width = rect.width();
		this.height = rect.height();
	}
	
	/**
	 * If the view is null, only the reference is stored and every coordinate and size stays 0.
	 */
	public TutorTargetView(View view) { // здесь юзаем именно View, если мы хотим просто View
		this.view = view;
		if (view != null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			
			// для экрана 1280x720 добавляем смещение
			int addValue = 0;
			// Only an exact 1280x720 screen gets the extra shift, and it applies to x only.
			if (LiquidStorage.SCR_WIDTH == 1280 && LiquidStorage.SCR_HEIGHT == 720) {
				addValue = 25;
			}
			
			// Subtracting the root margins makes the coordinates relative to the tutorial root
			// instead of the whole screen.
			this.x = location[0] - TutorialManager.getInstance().getRootMarginLeft() - addValue;
			this.y = location[1] - TutorialManager.getInstance().getRootMarginTop(); 
			
			// setHD only moves x and y, so calling it before width and height are read does not
			// change the size.
			setHD();
			
			this.width = view.getWidth();
			this.height = view.getHeight();
		}
	}
	
	/**
	 * No geometry is taken from the object, so getTargetRect returns an empty rect at (0, 0).
	 */
	public TutorTargetView(Object object) {
		this.view = object;
	}
	
	
	public Object getView() {
		return view;
	}
	
	public Point getLocation() {
		return new Point(this.x, this.y);
	}
	
	public int getLocationX() {
		return this.x;
	}
	
	public int getLocationY() {
		return this.y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public void setY(int y) {
		this.y = y;
	}

	
	/**
	 * Right and bottom are x + width and y + height, e.g. x=95, width=10 gives right=105.
	 */
	public Rect getTargetRect() {
		return new Rect(this.x, this.y, this.x + this.width, this.y + this.height);
	}
	
	// ======================================================== //
	// =================== TUNE FOR FULL HD =================== //
	public void setHD() {
		// The extra-full-HD check runs only inside the full-HD branch, so a screen that is not
		// full HD keeps its coordinates unchanged.
		if (LiquidStorage.isFullHD()) {
			if (LiquidStorage.isExtraFullHD()) {
				setExtraHD();
			} else {
				setNormalHD();
			}
		}
	}
	
	public void setNormalHD() {
		// Both managers' getCurrentStep() results are dereferenced here, before any branch is
		// chosen.
		int forRoomButtons = TutorialManager.getInstance().getCurrentStep().actionId;
		int forCellarButtons = TutorialCellarManager.getInstance().getCurrentStep().actionId;

		// Room steps are tested first, and only the first matching branch applies; the cellar step
		// is consulted only when no room action matched. For example, OPEN_LIVING_ROOM_ACTION
		// moves (800, 500) to (230, 110).
		if  (forRoomButtons == TutorialAction.OPEN_LIVING_ROOM_ACTION) {
			this.y -= 390;
			this.x -= 570;
		} else if  (forRoomButtons == TutorialAction.CLOSE_FINISH_ROOM_WINDOW) {
			this.y -= 438;
			this.x -= 590;
		} else if  (forRoomButtons == TutorialAction.CLOSE_LEVEL_UP_WINDOW) {
			this.y -= 400;
			this.x -= 586;
		} else if  (forRoomButtons == TutorialAction.UNLOCK_KITCHEN_ROOM_ACTION) {
			this.y -= 238;
			this.x -= 600;
		} else if  (forRoomButtons == TutorialAction.CLOSE_QUEST_INFO_WINDOW) {
			this.y -= 438;
			this.x -= 560;
		} else if  (forRoomButtons == TutorialAction.OPEN_KITCHEN_ROOM_ACTION) {
			this.y -= 390;
			this.x -= 590;
		} else if  (forRoomButtons == TutorialAction.CLOSE_QUEST_INFO_WINDOW_2) {
			this.y -= 438;
			this.x -= 560;
		} else if  (forCellarButtons == TutorialAction.UNLOCK_GARAGE_ROOM_ACTION) {
			this.y -= 400;
			this.x -= 600;
		}  else if  (forCellarButtons == TutorialAction.OPEN_GARAGE_ROOM_ACTION) {
			this.y -= 400;
			this.x -= 590;
		}   else if  (forCellarButtons == TutorialAction.CLOSE_QUEST_INFO_WINDOW) {
			this.y -= 400;
			this.x -= 590;
		}
	}
	
	public void setExtraHD() {
		int forRoomButtons = TutorialManager.getInstance().getCurrentStep().actionId;
		int forCellarButtons = TutorialCellarManager.getInstance().getCurrentStep().actionId;
		
		if  (forRoomButtons == TutorialAction.OPEN_LIVING_ROOM_ACTION) {
			this.y -= 740;
			this.x -= 930;
		} else if  (forRoomButtons == TutorialAction.CLOSE_FINISH_ROOM_WINDOW) {
			this.y -= 740;
			this.x -= 1020;
		} else if  (forRoomButtons == TutorialAction.CLOSE_LEVEL_UP_WINDOW) {
			this.y -= 740;
			this.x -= 980;
		} else if  (forRoomButtons == TutorialAction.UNLOCK_KITCHEN_ROOM_ACTION) {
			this.y -= 460;
			this.x -= 1025;
		} else if  (forRoomButtons == TutorialAction.CLOSE_QUEST_INFO_WINDOW) {
			this.y -= 740;
			this.x -= 950;
		} else if  (forRoomButtons == TutorialAction.OPEN_KITCHEN_ROOM_ACTION) {
			this.y -= 740;
			this.x -= 930;
		} else if  (forRoomButtons == TutorialAction.OPEN_QUEST_INFO_WINDOW_1) {
			// Only this branch moves the target down, and it leaves x unchanged.
			this.y += 60;
		} else if  (forRoomButtons == TutorialAction.CLOSE_QUEST_INFO_WINDOW_2) {
			this.y -= 740;
			this.x -= 950;
		} else if  (forCellarButtons == TutorialAction.UNLOCK_GARAGE_ROOM_ACTION) {
			this.y -= 460;
			this.x -= 1025;
		} else if  (forCellarButtons == TutorialAction.OPEN_GARAGE_ROOM_ACTION) {
			this.y -= 740;
			this.x -= 930;
		} else if  (forCellarButtons == TutorialAction.CLOSE_QUEST_INFO_WINDOW) {
			this.y -= 740;
			this.x -= 930;
		}
	}
}
