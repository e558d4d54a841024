/*
 * Builds a movable darkness overlay for the room scene: one large sprite holding a textured hole
 * sprite, framed by four dark rectangles that fill the rest of its area. Touches on the hole drag
 * the overlay, and a touch on a rectangle first jumps the hole centre to the touch point and then
 * drags. Every move goes through canMove, which keeps the hole centre inside the camera-sized
 * area. turnLamp rescales the hole while the rectangles are resized to keep framing it.
 * createNightMode must run first, because it creates the sprites the other public methods use.
 */
package com.elravo.mmandroid.ui.widgets;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.clickcount.RoomClickCountManager;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.ClickManager;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.modifier.IModifier;

public final class NightMode {
	public static boolean isDoubleTap = false;
	
	private GestureDetector gestureDetector;
	// ///Convert dp to px
	private final float camera_w = LiquidStorage.getCurrentActivity().getResources().getDimension(R.dimen.camera_room_width_max);
	private final float camera_h = LiquidStorage.getCurrentActivity().getResources().getDimension(R.dimen.camera_room_height_max);
	
	/**
	 * The hole centre sits camera_width/2 from the overlay's left edge and may range over
	 * 0..camera_w, so the overlay's x stays within -camera_w-5..-5. It therefore always covers the
	 * whole camera width; for example, camera_w 400 gives a width of 810 and x from -405 to -5.
	 */
	private final float camera_width = camera_w * 2 + 10;
	private final float camera_height = camera_h * 2 + 10;
	
	/**
	 * Unscaled size of the hole texture, from which initParams derives hole_w and hole_h for any
	 * scale.
	 */
	private float atlasHoleW = 0;
	private float atlasHoleH = 0;
	private float alpha = 1;
	/**
	 * Hole scale currently in effect; zoomLamp divides the new scale by it to tell growth from
	 * shrinkage, and turnLamp multiplies it by coeff.
	 */
	private float scale = 1;
	private float coeff = 1.5f; // scale change coeffitient
	/**
	 * Recomputed together with part_w and part_h by initParams, so part_w + hole_w/2 always equals
	 * camera_width/2 and the hole centre is the overlay x plus half its width at any scale.
	 */
	private float hole_w = 0;
	private float hole_h = 0;
	/**
	 * Callers refresh these from the overlay position before calling canMove, which measures from
	 * them.
	 */
	private float hole_center_x = 0;
	private float hole_center_y = 0;
	private float part_w = 0;
	private float part_h = 0;
	
	public Sprite entity = null; // for turn off/on
	private Sprite hole = null; // image atlas
	private Rectangle[] rect = new Rectangle[4]; // touch region

	/**
	 * Chooses what the next double tap does: true zooms the camera to 2, false returns it to 1.
	 */
	private boolean zoom = true;
	/**
	 * When false, neither the hole nor the rectangles act on touches, and both report them
	 * unconsumed.
	 */
	private boolean isClickable = true;
	/**
	 * Shared by the hole and all four rectangles, so a drag measures from the last point recorded
	 * by any of them.
	 */
	private ClickManager clickManager = new ClickManager();

	private void initData(final BitmapTextureAtlas atlasNightHole, final float pScale, float pAlpha) {
		alpha = pAlpha;
		
		atlasHoleW = atlasNightHole.getWidth();
		atlasHoleH = atlasNightHole.getHeight();

		initParams(pScale);
	}
	
	private void initParams(float pScale){
		hole_w = atlasHoleW*pScale;
		hole_h = atlasHoleH*pScale;
		
		// Each side strip takes half of what the hole leaves; for example, a width of 810 and a
		// hole 256 wide at scale 1 give 277.
		part_w = (camera_width - hole_w) / 2; // width of light holes part
		part_h = (camera_height - hole_h) / 2; // height of light holes part// (left/right)
	}

	public Sprite createNightMode(BitmapTextureAtlas atlasNightHole, BitmapTextureAtlas atlasNightBkg, float pScale,
			float pAlpha) {
		// The layout is built at scale 1 so the hole sprite is placed for its unscaled size; the
		// requested scale is applied afterwards by zoomLamp.
		initData(atlasNightHole, 1f, pAlpha);

		gestureDetector = new GestureDetector(LiquidStorage.getActivity(), new GestureListener());

		// Starts the overlay a quarter of its size up and to the left, which puts the hole centre
		// at camera_width/4, for example 202.5 for a width of 810.
		entity = new Sprite(-(camera_width * 1f / 4f), -(camera_height * 1f / 4f),
				TextureRegionFactory.extractFromTexture(atlasNightBkg, 0, 0, (int) camera_width, (int) camera_height, true)) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				return false;
			}
		};

		// The strips are a full-width top strip, a left and a right strip beside the hole, and a
		// full-width bottom strip; their heights add up to camera_height.
		rect[0] = createColorRect(0, 0, camera_width, part_h, alpha, 0);
		rect[1] = createColorRect(0, part_h, part_w, hole_h, alpha, 1);
		rect[2] = createColorRect(part_w + hole_w, part_h, part_w, hole_h, alpha, 2);
		rect[3] = createColorRect(0, part_h + hole_h, camera_width, part_h, alpha, 3);

		entity.attachChild(rect[0]);
		entity.attachChild(rect[1]);
		entity.attachChild(rect[2]);
		entity.attachChild(rect[3]);
		
		hole_center_x = entity.getX() + part_w + hole_w/2f;
		hole_center_y = entity.getY() + part_h + hole_h/2f;
		hole = new Sprite(part_w, part_h, TextureRegionFactory.extractFromTexture(atlasNightHole, 0, 0,
				atlasNightHole.getWidth(), atlasNightHole.getHeight(), true)) {
			
			public float dX = 0;
			public float dY = 0;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				isDoubleTap = false;
				boolean flag = false;
				if (isClickable) {
					// The gesture detector sees every event first; when it handles one, such as a
					// double tap, the event is consumed and no drag is processed.
					if (gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent())){
						flag = true;
					}else{
						if (pSceneTouchEvent.getMotionEvent().getPointerCount() > 1) {
							flag = false;
						} else {
							switch (pSceneTouchEvent.getAction()) {
							case MotionEvent.ACTION_DOWN:
								Log.d("night", "hole|down");
								clickManager.updateCurrentParams(pSceneTouchEvent, false);
								break;
							case MotionEvent.ACTION_MOVE:
								Log.d("night", "hole|move");

								if (clickManager.isRealyMove(pSceneTouchEvent)) {
									if (pSceneTouchEvent.getMotionEvent().getPointerCount() == 1) {
										// Delta from the last recorded finger point rather than
										// the touch down, so each move event adds only its own
										// step.
										dX = pSceneTouchEvent.getX() - clickManager.curX;
										dY = pSceneTouchEvent.getY() - clickManager.curY;
										
										hole_center_x = entity.getX() + part_w + hole_w/2f;
										hole_center_y = entity.getY() + part_h + hole_h/2f;
										
										// A step that would take the centre out of bounds is
										// dropped whole rather than clamped, but the finger point
										// is still recorded so the next step starts from it.
										if (canMove(dX, dY)) {
											entity.setPosition(entity.getX() + dX, entity.getY() + dY);
										}
										
										clickManager.updateCurrentParams(pSceneTouchEvent, true);
									}
								}
								break;
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								// Up or cancel is consumed only when clickManager reports a drag;
								// a plain tap is left unconsumed.
								if (clickManager.isMoving) {
									flag = true;
								} else
									Log.d("night", "hole|up");
								break;
							}
						}
					}
				}
				
				
				return flag;
			}
		};
		hole.setAlpha(alpha);
		// Standard alpha blending, so the transparent parts of the hole texture show the scene
		// beneath.
		hole.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		entity.attachChild(hole);

		zoomLamp(pScale); // init scale
		
		GameObjectManager.get().getRoomScene().registerTouchArea(hole);
		GameObjectManager.get().getRoomScene().setTouchAreaBindingEnabled(true);
		
		return entity;
	}

	/**
	 * Each rectangle dims the scene with the given alpha and registers itself as a touch area,
	 * since createNightMode registers only the hole.
	 */
	private Rectangle createColorRect(float pX, float pY, float pWidth, float pHeight, float pAlpha, final int index) { // create
		// rectangle
		// for
		// background
		// part
		Rectangle rectangle = new Rectangle(pX, pY, pWidth, pHeight) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				boolean flag = false;
				if (isClickable) {
					flag = true;
					if (pSceneTouchEvent.getMotionEvent().getPointerCount() > 1) {
						flag = false;
					} else {
						switch (pSceneTouchEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.d("night", "rect|down");
							clickManager.updateCurrentParams(pSceneTouchEvent, false);
							// A down on a strip moves the hole centre to the touch point in one
							// jump when that point is in bounds, and records the point so a
							// following move drags from there.
							hole_center_x = entity.getX() + part_w + hole_w/2f;
							hole_center_y = entity.getY() + part_h + hole_h/2f;
							float dX = pSceneTouchEvent.getX() - hole_center_x;
							float dY = pSceneTouchEvent.getY() - hole_center_y;

							if (canMove(dX, dY)) {
								entity.setPosition(entity.getX() + dX, entity.getY() + dY);
								
								hole_center_x = entity.getX() + part_w + hole_w/2f;
								hole_center_y = entity.getY() + part_h + hole_h/2f;
							}
							// the down event is not consumed
							return false;
						case MotionEvent.ACTION_MOVE:
							Log.d("night", "rect|move");
							if (clickManager.isRealyMove(pSceneTouchEvent)) {
								dX = pSceneTouchEvent.getX() - clickManager.curX;
								dY = pSceneTouchEvent.getY() - clickManager.curY;
								
								hole_center_x = entity.getX() + part_w + hole_w/2f;
								hole_center_y = entity.getY() + part_h + hole_h/2f;

								if (canMove(dX, dY)) {
									entity.setPosition(entity.getX() + dX, entity.getY() + dY);
								}
								clickManager.updateCurrentParams(pSceneTouchEvent, true);
							}
							break;
						// Up and cancel only log; flag stays true, so the event is consumed.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							Log.d("night", "rect|up");
						}
					}
				}
				return flag;
			}

		};
		rectangle.setColor(0.0015588464f, 0.02745098f, 0.06274510f);
		rectangle.setAlpha(pAlpha);
		GameObjectManager.get().getRoomScene().registerTouchArea(rectangle);
		return rectangle;
	}

	private void updateRectangles() {
		// Applies the current part and hole sizes; the top strip stays at the overlay origin, so
		// only its size changes.
		rect[0].setSize(camera_width, part_h);

		rect[1].setSize(part_w, hole_h);
		rect[1].setPosition(0, part_h);

		rect[2].setSize(part_w, hole_h);
		rect[2].setPosition(part_w + hole_w, part_h);

		rect[3].setSize(camera_width, part_h);
		rect[3].setPosition(0, part_h + hole_h);
	}
	
	/**
	 * Bounds include the edges; with camera_w 400 and a centre of 202.5, a dX from -202.5 to 197.5
	 * is accepted.
	 */
	private boolean canMove(float dX, float dY){
		boolean flag = true;
		float coeff = 1f;
		if (hole_center_x+dX<0*coeff)
			flag = false;
		if (hole_center_x+dX>camera_w*coeff)
			flag = false;
		if (hole_center_y+dY<0*coeff)
			flag = false;
		if (hole_center_y+dY>camera_h*coeff)
			flag = false;
		
		return flag;
	}

	private void zoomLamp(final float newScale) { // updating scale value (for
		// switch lamp on/off)
		final float ds = newScale / scale;
		// Sizes change before the animation, so updateRectangles uses the target size whenever it
		// runs.
		initParams(newScale);
		
		// Animates over 0.05 seconds from the hole's actual scale, not from the stored one.
		IEntityModifier scaling = new ScaleModifier(0.05f, hole.getScaleX(), newScale, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// Shrinking the rectangles only after the hole has grown keeps them covering, so
				// no uncovered gap shows during the animation; a ratio of exactly 1 resizes
				// nothing.
				if (ds > 1) { // hole grows: resize the rectangles once scaling is done
					updateRectangles();
				}
			}

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				// Growing the rectangles first covers the area the shrinking hole gives up as it
				// animates.
				if (ds < 1) { // hole shrinks: resize the rectangles right away
					updateRectangles();
				}
			}

		});
		hole.registerEntityModifier(scaling);
		scale = newScale;
	}
	
	public void turnLamp(boolean flag) {
		if (flag) {
			// Scales compound: switching on from 1 gives 1.5, then 2.25, and switching off from
			// 1.5 returns to 1.
			zoomLamp(scale * coeff);
		} else {
			zoomLamp(scale * (1 / coeff));
		}
	}

	public void deleteNightMode() {
		// Touch areas are unregistered on the UI thread, while sizes are reset and the overlay is
		// detached on the engine's update thread.
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				GameObjectManager.get().getRoomScene().unregisterTouchArea(hole);
				for (Rectangle r : rect) {
					GameObjectManager.get().getRoomScene().unregisterTouchArea(r);

				}
			}
		});
		
		((BaseGameActivity) LiquidStorage.getCurrentActivity()).runOnUpdateThread(new Runnable() {
			public void run() {
				initParams(1f);
				scale = 1;
				
				entity.detachSelf();
			}
		});

	}

	/**
	 * Moves the overlay so the hole is centred on (x, y), unless that point is out of bounds.
	 */
	public void centerNight(float x, float y) {
		hole_center_x = entity.getX() + part_w + hole_w/2f;
		hole_center_y = entity.getY() + part_h + hole_h/2f;
		// The stored centre becomes the target only when canMove accepts the move.
		float dX = x - hole_center_x;
		float dY = y - hole_center_y;
		if (canMove(dX, dY)) {
			entity.setPosition(entity.getX() + dX, entity.getY() + dY);
			hole_center_x = x;
			hole_center_y = y;
		}
	}

	public void setClickable(boolean pCLickable) {
		isClickable = pCLickable;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		// вызывается когда происходит двойное нажатие
		@Override
		public boolean onDoubleTap(MotionEvent e) {

			if (zoom) {
				GameObjectManager.get().getCamera().setZoomFactor(2f);
			} else {
				GameObjectManager.get().getCamera().setZoomFactor(1f);
				// Leaving the zoom also recentres the camera smoothly through the room's
				// pinch-zoom manager.
				GameObjectManager.get().getRoomGameObj().pinchZoomManager.setCenterSmooth();
			}

			zoom = !zoom;
			// Each double tap is counted and flagged to RoomContainer before it is reported as
			// handled.
			RoomClickCountManager.countRightClick();
			RoomContainer.isDoubleTap = true;
			return true;
		}
	}

}
