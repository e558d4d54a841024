/*
 * Spotlight mode for a room scene. A large sprite carries a hole sprite and four rectangles
 * framing it, and the player drags it so the hole moves over the room. Room item sprites are
 * hidden at creation. After each move they fade in by their distance from the hole centre, and the
 * hole_center fields are recomputed from the sprite's new position. The hole centre is kept inside
 * the room bounds, and a double tap toggles the camera zoom.
 */
package com.elravo.mmandroid.ui.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.clickcount.RoomClickCountManager;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.ClickManager;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

public class ZodiacMode {
	
	/**
	 * Room extents, read from the resources of the activity that is current at construction; they
	 * bound where the hole centre may go.
	 */
	private final float camera_w = LiquidStorage.getCurrentActivity().getResources().getDimension(R.dimen.camera_room_width_max);
	private final float camera_h = LiquidStorage.getCurrentActivity().getResources().getDimension(R.dimen.camera_room_height_max);
	
	/**
	 * The overlay is twice the room size plus 10, so it still covers the room wherever the hole
	 * sits inside it; for example, a room 800 wide gives 1610.
	 */
	private final float camera_width = camera_w * 2 + 10;
	private final float camera_height = camera_h * 2 + 10;
	
	/**
	 * Scene units that offsetCenterPosition lifts the hole by, divided by the zoom factor.
	 */
	private static final float HOLE_VERTICAL_OFFSET = 80.0f;
	
	private float atlasHoleW = 0;
	private float atlasHoleH = 0;
	
	private ArrayList<RoomItem> listRoomItem = new ArrayList<RoomItem>();
	
	private float alpha = 0;
	
	private float scale = 1;
	private float hole_w = 0;
	private float hole_h = 0;
	/**
	 * Distance at which an item is fully hidden; createZodiacMode sets it to 100.
	 */
	private double hole_R = 1;
	private float hole_center_x = 0;
	private float hole_center_y = 0;
	private float part_w = 0;
	private float part_h = 0;
	
	private Rectangle rect1; // top
	private Rectangle rect2; // left
	private Rectangle rect3; // right
	private Rectangle rect4; // bottom
	
	private Sprite entity = null;
	private Sprite hole = null;
	
	private GestureDetector gestureDetector;
	
	
	/**
	 * Tracks the last touch position and whether the finger really moved, for drag deltas and for
	 * deciding whether to consume the release.
	 */
	private ClickManager clickManager = new ClickManager();
	
	public ZodiacMode(ArrayList<RoomItem> listRoomItem) {
		this.listRoomItem = listRoomItem;
	}
	/**
	 * Builds the overlay, registers it as a touch area on the room scene, and returns it for the
	 * caller to attach. The hole is centred in the overlay: part_w and part_h are the margins on
	 * each side, so camera_width 1610 with a hole 512 wide gives part_w 549.
	 */
	public Sprite createZodiacMode(BitmapTextureAtlas atlasZodiacHole, BitmapTextureAtlas atlasZodiacBkg, float pScale) {
		atlasHoleW = atlasZodiacHole.getWidth();
		atlasHoleH = atlasZodiacHole.getHeight();
		
		hole_w = atlasHoleW * scale;
		hole_h = atlasHoleH * scale;
		
		part_w = (camera_width - hole_w) / 2;
		part_h = (camera_height - hole_h) / 2;
		// radius
		hole_R = 100;
		
		gestureDetector = new GestureDetector(LiquidStorage.getActivity(), new GestureListener());
		
		// Hide every item's current-slot sprite until the hole reaches it.
		for(RoomItem it : listRoomItem) {
			it.slots.get(it.currentSlot).sprite.setAlpha(0);
		}
		
		
		// Starting a quarter of its size up and to the left puts the hole near the room centre: x
		// = -402.5 + 549 + 256 = 402.5 for a room 800 wide.
		entity = new Sprite(-camera_width*1/4, - camera_height*1/4, TextureRegionFactory.extractFromTexture(atlasZodiacBkg, 0, 0, (int)camera_width, (int)camera_height, true))
		{
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Cleared on each touch, so only the gesture detector's double tap sets it.
				RoomContainer.isDoubleTap = false;
				// event consumed by the gesture detector (double tap zoom)
				if(gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent()))
					return true;
				switch(pSceneTouchEvent.getAction()) {
				// A tap jumps the hole centre to the touch point if that point lies inside the
				// room; returning false lets the event continue.
				case TouchEvent.ACTION_DOWN: {
					clickManager.updateCurrentParams(pSceneTouchEvent, false);
					
					float offsetX = pSceneTouchEvent.getX() - hole_center_x;
					float offsetY = pSceneTouchEvent.getY() - hole_center_y;
					
					if(canMove(offsetX, offsetY)) {
						entity.setPosition(entity.getX() + offsetX, entity.getY() + offsetY);
						hole_center_x = entity.getX() + part_w + hole_w / 2;
						hole_center_y = entity.getY() + part_h + hole_h / 2;
						
						collisionLight();
					}
					
					return false;
				}
				case TouchEvent.ACTION_MOVE:{		
					// Drags by the change since the last recorded touch. The centre is recomputed
					// before canMove so the bounds test uses the current position.
					if(clickManager.isRealyMove(pSceneTouchEvent)) {
						float offsetX = pSceneTouchEvent.getX() - clickManager.curX;
						float offsetY = pSceneTouchEvent.getY() - clickManager.curY;
						
						hole_center_x = entity.getX() + part_w + hole_w / 2;
						hole_center_y = entity.getY() + part_h + hole_h / 2;
						
						if(canMove(offsetX, offsetY)) {
							entity.setPosition(entity.getX() + offsetX, entity.getY() + offsetY);
							hole_center_x = entity.getX() + part_w + hole_w / 2;
							hole_center_y = entity.getY() + part_h + hole_h / 2;
							
							collisionLight();
						}
						// Records this point as the base for the next change, even when canMove
						// rejected the step.
						clickManager.updateCurrentParams(pSceneTouchEvent, true);
					}
				
					return false;
				}
				case TouchEvent.ACTION_UP:
				case TouchEvent.ACTION_CANCEL:{
					// Consumes the release only if it ended a drag, so a plain tap passes through.
					return clickManager.isMoving;
				}
				default:{
					return false;
				}
				}
			}
		};
		
		hole_center_x = entity.getX() + part_w + hole_w / 2;
		hole_center_y = entity.getY() + part_h + hole_h / 2;
		
		// Top and bottom span the full width, while left and right fill the space beside the hole,
		// leaving exactly the hole uncovered. All four use the alpha field, which is 0 here.
		rect1 = createColorRect(0, 0, camera_width, part_h, alpha);
		rect2 = createColorRect(0, part_h, part_w, hole_h, alpha);
		rect3 = createColorRect(part_w + hole_w, part_h, part_w, hole_h, alpha);
		rect4 = createColorRect(0, part_h + hole_h, camera_width, part_h, alpha);
		
		entity.attachChild(rect1);
		entity.attachChild(rect2);
		entity.attachChild(rect3);
		entity.attachChild(rect4);
		
		hole = new Sprite(part_w, part_h, TextureRegionFactory.extractFromTexture(atlasZodiacHole, 0, 0, atlasZodiacHole.getWidth(), atlasZodiacHole.getHeight(), true));
		
		// Standard alpha blending, so the transparent parts of the hole texture show through.
		hole.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		entity.attachChild(hole);
		
		// Touch-area binding keeps sending move and up events to the overlay after a down on it,
		// even when the finger leaves its bounds.
		GameObjectManager.get().getRoomScene().registerTouchArea(entity);
		GameObjectManager.get().getRoomScene().setTouchAreaBindingEnabled(true);
		
		return entity;
	}
	
	/**
	 * Offset zodiac center position upwards.
	 */
	public void offsetCenterPosition() {
		// The offset shrinks as zoom grows; at zoom 2 the hole moves 40 units up. Nothing happens
		// if that would push the centre above the room.
		final float adjustedOffset = HOLE_VERTICAL_OFFSET / GameObjectManager.get().getCamera().getZoomFactor();
		
		if (canMove(0, -adjustedOffset)) {
			entity.setPosition(entity.getX(), entity.getY() - adjustedOffset);
			
			hole_center_x = entity.getX() + part_w + hole_w / 2;
			hole_center_y = entity.getY() + part_h + hole_h / 2;
			
			collisionLight();
		}
	}
	
	/**
	 * Items whose current slot is taken are skipped and keep their last alpha.
	 */
	private void collisionLight() {
		for(RoomItem it : listRoomItem) {
			if(!it.slots.get(it.currentSlot).isTake) {
				checkCollided(it.slots.get(it.currentSlot).sprite);
			}
		}
	}
	
	/**
	 * Alpha falls linearly with centre distance: nAlpha = 1 - d / hole_R, so d = 50 gives 0.5 and
	 * a sprite alpha of 0.7. At d of 100 or more the sprite gets alpha 0 and normal blending,
	 * while lit items switch to a colour-based blend.
	 */
	private void checkCollided(Sprite obj) {
		float obj_center_x = obj.getX() + obj.getWidth() / 2;
		float obj_center_y = obj.getY() + obj.getHeight() / 2;
		
		float cathW = Math.abs(hole_center_x - obj_center_x);
		float cathH = Math.abs(hole_center_y - obj_center_y);
		
		double mR = Math.sqrt((cathW * cathW) + (cathH * cathH));
		
		float nAlpha = (float) (1 - mR / hole_R);
		
		if(nAlpha >= 0) {
			obj.setAlpha(0.2f + nAlpha);
			obj.setBlendFunction(GL10.GL_SRC_COLOR, GL10.GL_ONE_MINUS_DST_COLOR);
		}
		else {
			obj.setAlpha(0.0f);
			obj.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	
	private Rectangle createColorRect(float pX, float pY, float pWidth, float pHeight, float pAlpha) {
		Rectangle rect = new Rectangle(pX, pY, pWidth, pHeight);
		rect.setColor(0, 0, 0);
		rect.setAlpha(pAlpha);
		
		return rect;
	}
	/**
	 * Allows a move only if the new hole centre lies within [0, camera_w] by [0, camera_h], edges
	 * included.
	 */
	private boolean canMove(float offsetX, float offsetY) {
		if(hole_center_x + offsetX < 0 || hole_center_x + offsetX > camera_w || hole_center_y + offsetY < 0 || hole_center_y + offsetY > camera_h)
			return false;
		else
			return true;
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * True means the next double tap zooms in; it starts true, so the first double tap zooms
		 * to 2x.
		 */
		private boolean zoom = true;
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			if (zoom) {
				GameObjectManager.get().getCamera().setZoomFactor(2.0f);
			} else {
				GameObjectManager.get().getCamera().setZoomFactor(1.0f);
				// Zooming out also recentres the camera smoothly.
				GameObjectManager.get().getRoomGameObj().pinchZoomManager.setCenterSmooth();
			}
			zoom = !zoom;
			
			// Each double tap is counted and flagged in RoomContainer.isDoubleTap. Returning true
			// consumes the event, so onAreaTouched returns early.
			RoomClickCountManager.countRightClick();
			
			RoomContainer.isDoubleTap = true;
			
			return true;
		}
		
	}
}
