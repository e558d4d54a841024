/*
 * Picks room items for camera and tutorial logic. One method chooses a random findable room item
 * and returns a point scattered around its sprite center. Another lists the findable items whose
 * sprites overlap the padded camera view. currentRoomItem remembers the last pick so that
 * consecutive random picks differ, and clear resets that memory.
 */
package com.elravo.mmandroid.managers;

import android.graphics.PointF;
import android.graphics.Rect;

import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.game.GameObjectManager;

import java.util.ArrayList;
import java.util.Random;

import org.anddev.andengine.entity.sprite.Sprite;

public class GridRoomManager {

	private static final int CAMERA_PADDING = 10;
	/**
	 * Last item returned by getPositionRandomRoomItem, compared against so the same item is not
	 * picked twice in a row.
	 */
	private static RoomItem currentRoomItem = null;

	/**
	 * Picks a random room item and returns a random point near its center.
	 * 
	 * @return PointF
	 */
	public static PointF getPositionRandomRoomItem() {

		RoomItem ri;

		// *************** for tutorial *********************
		if (TutorialManager.getInstance().inTutorial() && TutorialManager.getInstance().getStepNumber() == 18)
			ri = GameObjectManager.get().getRoomGameObj().roomItemFindList.getRoomItemByIndex(0);
		else {
			// Draws again until the pick differs from the previous one. It stops after one draw
			// when at most one item remains, since no different item could be found then.
			do {
				ri = GameObjectManager.get().getRoomGameObj().roomItemFindList.getRandomRoomItem();
				if (GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind().size() <= 1)
					break;
			} while (currentRoomItem == ri);
		}

		// Stored even when null, so a null pick clears the memory of the previous item.
		currentRoomItem = ri;

		if (ri == null)
			return null;

		Sprite sprite = ri.getSlot(false).sprite;
		// Scene position of the sprite's local origin; adding half the sprite size gives its
		// center.
		float[] point = sprite.convertLocalToSceneCoordinates(0, 0);
		PointF p = new PointF(point[0] + sprite.getWidth() * 0.5f, point[1] + sprite.getHeight() * 0.5f);

		// Tutorial step 18 uses the first item's exact center, with no random scatter.
		if (TutorialManager.getInstance().inTutorial() && TutorialManager.getInstance().getStepNumber() == 18)
			return p;

		// search x position
		float w = GameObjectManager.get().getCamera().getWidth();
		w *= 0.4f;
		// Leaves w at 20% of the camera width. Example: a camera width of 600 gives w 120, so
		// nextInt(240) yields an offset from -120 to 119.
		w -= w * 0.5f;
		float x = -w + new Random().nextInt((int) (w * 2));
		p.x += x;

		// search y position
		float h = GameObjectManager.get().getCamera().getHeight();
		h *= 0.4f;
		h -= h * 0.5f;
		float y = -h + new Random().nextInt((int) (h * 2));

		p.y += y;

		return p;
	}

	/**
	 * This method count of object which are located in the camera borders.
	 */
	public static int getAmountObjectInCameraRect() {
		return getObjectInCameraRect().size();
	}

	/**
	 * This method fill an array with object which are located in the camera.
	 */
	public static ArrayList<RoomItem> getObjectInCameraRect() {
		ArrayList<RoomItem> listObject;
		ArrayList<RoomItem> list;

		// Without a find list or a camera the result is a new empty list, never null.
		if (GameObjectManager.get().getRoomGameObj().roomItemFindList == null)
			return new ArrayList<RoomItem>();
		else
			list = GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind();

		listObject = new ArrayList<RoomItem>();

		if (GameObjectManager.get().getCamera() == null)
			return new ArrayList<RoomItem>();
		else {
			// Camera bounds shrunk by CAMERA_PADDING on every side, so a sprite counts only if it
			// reaches into this inner area.
			Rect cameraRect = new Rect((int) GameObjectManager.get().getCamera().getMinX() + CAMERA_PADDING, (int) GameObjectManager
																																																																																					.get()
																																																																																					.getCamera()
																																																																																					.getMinY()
					+ CAMERA_PADDING, (int) GameObjectManager.get().getCamera().getMaxX() - CAMERA_PADDING, (int) GameObjectManager.get()
																																																																																								.getCamera()
																																																																																								.getMaxY()
							- CAMERA_PADDING);

			for (RoomItem roomItem : list) {
				Sprite s = roomItem.getSlot(false).sprite;
				float[] point = s.convertLocalToSceneCoordinates(0, 0);
				Rect sprite = new Rect((int) point[0], (int) point[1], (int) (point[0] + s.getWidth()), (int) (point[1] + s.getHeight()));
				// Rect.intersects needs a real overlap, so a sprite that only touches the padded
				// edge is left out.
				if (Rect.intersects(cameraRect, sprite)) {
					listObject.add(roomItem);
				}
			}
		}
		return listObject;
	}

	public static void clear() {
		currentRoomItem = null;
	}

}
