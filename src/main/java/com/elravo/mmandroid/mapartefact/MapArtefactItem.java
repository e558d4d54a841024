/*
 * Shows one map artefact on the game map as a sprite with an invisible touch rectangle and an
 * optional bobbing arrow. The constructor, and changeClip when the clip changes, build a ground or
 * regular sprite from texture atlases through MapArtefactItemManager. They then lay a touch
 * rectangle over it and register both with the manager for the artefact's floor. This order
 * matters because the rectangle needs a sprite and registration needs the rectangle. Touches on
 * the rectangle become clicks for a listener, and showArrow places an arrow over the sprite on the
 * current drop layer.
 */
package com.elravo.mmandroid.mapartefact;

import android.graphics.PointF;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.managers.ClickManager;
import com.elravo.mmandroid.managers.MapArtefactItemManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import java.util.HashMap;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseLinear;

public class MapArtefactItem {
	/**
	 * Called on a tap; the touch handler ignores the returned value.
	 */
	public interface OnMapArtefactClickListener {
		public boolean onMapArtefactClick();
	};

	public MapArtefactData mapArtefactData;
	public Sprite image = null;
	public Sprite groundImage = null;
	private ClickManager clickManager = new ClickManager();
	/**
	 * Last value passed to setVisible; texture-load callbacks can show sprites without changing
	 * it.
	 */
	private boolean isVisible = false;
	private boolean isClickable = false;
	private OnMapArtefactClickListener clickListener = null;
	public Rectangle touchAreaRect = null;
	public int mapObjectId;
	public String code;
	public String clipName;
	private Sprite arrow;

	/**
	 * Shared by all instances; each TEST call uses the current value and then increments it.
	 */
	private static int lvl = 0;

	public MapArtefactItem(MapArtefactData mapArtData, String clipName) {
		mapArtefactData = mapArtData;
		this.code = mapArtData.code;
		this.clipName = clipName;
		createMapArtefactItem();
		createTouchAreaRect();
		addMapArtefactItemToScene();
	}

	/**
	 * Removal runs before the sprites are cleared, while the manager still holds this item. A
	 * GLOBAL item is removed from the manager of the map shown now, so call this on the same map
	 * it was added on.
	 */
	public void changeClip(String clipName) {
		this.clipName = clipName;
		removeMapArtefactItemFromScene();
		this.image = null;
		this.groundImage = null;
		createMapArtefactItem();
		createTouchAreaRect();
		addMapArtefactItemToScene();
	}

	/**
	 * Codes listed in hardCode take their atlas by code and take per-clip rectangles and positions
	 * from the manager's tables; every other code goes through createMapArtefactItemNew. A missing
	 * table entry leaves that sprite null. Any exception is logged and leaves whatever sprites
	 * were built before it.
	 */
	private void createMapArtefactItem() {
		if (!MapArtefactItemManager.hardCode.contains(code)) {
			createMapArtefactItemNew();
		} else {
			com.elravo.mmandroid.utils.Rectangle rect = MapArtefactItemManager.rectImage.get(clipName);
			com.elravo.mmandroid.utils.Rectangle rect2 = MapArtefactItemManager.rectGroundImage
					.get(clipName);
			try {
				PointF point = MapArtefactItemManager.pointImage.get(clipName);
				if (rect != null && point != null) {
					TextureRegion region1 = TextureRegionFactory
							.extractFromTexture(
									TextureManagerMH.getInstance()
											.getAtlasMapObjectByCode(code),
									rect.x, rect.y, rect.width, rect.height,
									true);

					// Hard-coded sprites start hidden and appear only when setVisible(true) is
					// called.
					this.image = new Sprite(point.x, point.y, region1);
					this.image.setVisible(false);
					setSpecialScale(image);
				}

				PointF pointGround = MapArtefactItemManager.pointGroundImage
						.get(clipName);
				if (rect2 != null && pointGround != null) {
					TextureRegion region2 = TextureRegionFactory
							.extractFromTexture(
									TextureManagerMH.getInstance()
											.getAtlasMapObjectByCode(code),
									rect2.x, rect2.y, rect2.width, rect2.height,
									true);
					this.groundImage = new Sprite(pointGround.x, pointGround.y,
							region2);
					this.groundImage.setVisible(false);
					// Only the ground sprite gets the rotation.
					setRotate(groundImage);
					setSpecialScale(groundImage);
				}
			} catch (Exception e) {
				Log.e("MapArtefactItem|constructor", String.valueOf(e.getMessage()), e);
			}
		}
	}

	private void createMapArtefactItemNew() {
		try {

			MapArtefactItemInfo mapArefactItemInfo = MapArtefactItemManager.mapObjects
					.get(clipName);
			// An unknown clip returns here with no sprite built.
			if (mapArefactItemInfo == null) {
				return;
			}
			float x = mapArefactItemInfo.x;
			float y = mapArefactItemInfo.y;
			// On the cellar map the tent ignores its stored position and uses a fixed one.
			if (LiquidStorage.isOnCellarMap() && code.equals("tent")) {
				x = 810;
				y = -15;
			}
			if (mapArefactItemInfo != null) {
				if (mapArefactItemInfo.ground) {
					TextureRegion region1 = TextureRegionFactory
							.extractFromTexture(
									TextureManagerMH.getInstance()
											.getAtlasMapObjectByClipName(
													clipName,
													new TextureManagerMH.OnTextureLoadedToHardware() {
														@Override
														public void onLoaded() {
															// The null check covers a load that finishes before
															// the sprite is assigned below.
															if (groundImage != null) {
																groundImage
																		.setVisible(true);
															}
														}
													}),
									0,
									0,
									mapArefactItemInfo.clip_width,
									mapArefactItemInfo.clip_height,
									true);

					this.groundImage = new Sprite(x, y, region1);
					// Visible at once if the texture is already loaded to hardware; otherwise the
					// load callback shows it later.
					this.groundImage.setVisible(groundImage.getTextureRegion()
							.getTexture().isLoadedToHardware());
					setSpecialScale(groundImage);
				} else {
					TextureRegion region1 = TextureRegionFactory
							.extractFromTexture(
									TextureManagerMH.getInstance()
											.getAtlasMapObjectByClipName(
													clipName,
													new TextureManagerMH.OnTextureLoadedToHardware() {
														@Override
														public void onLoaded() {
															if (image != null) {
																image
																		.setVisible(true);
															}
														}
													}),
									0,
									0,
									mapArefactItemInfo.clip_width,
									mapArefactItemInfo.clip_height,
									true);

					this.image = new Sprite(x, y, region1);
					this.image.setVisible(this.image.getTextureRegion()
							.getTexture().isLoadedToHardware());
					setSpecialScale(image);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setRotate(Sprite sprite) {
		// Every ufo clip except ufo_0 is turned 90 degrees about its centre.
		if (code.equals("ufo") && !clipName.equals("ufo_0")) {
			sprite.setRotationCenter(sprite.getWidth() / 2,
					sprite.getHeight() / 2);
			sprite.setRotation(90f);
		}
	}

	/**
	 * Forces a scale of 1 on both axes.
	 */
	private void setSpecialScale(Sprite sprite) {
		sprite.setScaleX(1);
		sprite.setScaleY(1);
	}

	/**
	 * The ground sprite is preferred over the regular one as the touch target. With neither
	 * sprite, no rectangle is built and touchAreaRect keeps its earlier value.
	 */
	private void createTouchAreaRect() {

		Log.e("maiCreateToucArea", code + " " + clipName);

		Sprite useImage = groundImage;

		if (useImage == null) {
			useImage = image;
		}

		if (useImage != null) {
			touchAreaRect = new Rectangle(useImage.getX(), useImage.getY(),
					useImage.getWidth(), useImage.getHeight()) {
				@Override
				public boolean onAreaTouched(TouchEvent touchEvent,
						float localX, float localY) {

					// Down records the start, and move checks whether the finger really moved. Up
					// or cancel counts as a click, returning true, only if there was no move, the
					// item is clickable and the player is on the map.
					boolean isHandled = false;
					switch (touchEvent.getAction()) {
					case TouchEvent.ACTION_DOWN:
						clickManager.updateCurrentParams(touchEvent, false);
						break;

					case TouchEvent.ACTION_MOVE:
						clickManager.checkRealyMove(touchEvent);
						break;

					case TouchEvent.ACTION_CANCEL:
					case TouchEvent.ACTION_UP:

						if (!clickManager.isMoving && isClickable
								&& LiquidStorage.isOnMap()) {
							Log.e("MapArtItem", "onAreaTouch");

							if (clickListener != null) {
								clickListener.onMapArtefactClick();
							}

							isHandled = true;
						}
						break;
					}

					return isHandled;

				}
			};

			// The rectangle becomes a child of the sprite, so its position is local, and since it
			// has the sprite's size both offsets are 0. E.g. a 120x80 sprite at (300, 200) gives a
			// 120x80 rectangle at local (0, 0), covering the sprite exactly.
			touchAreaRect.setPosition(
					(useImage.getWidth() - touchAreaRect.getWidth()) * 0.5f,
					(useImage.getHeight() - touchAreaRect.getHeight()) * 0.5f);
			// Alpha 0 keeps the rectangle invisible while it still receives touches.
			touchAreaRect.setAlpha(0);
			useImage.attachChild(touchAreaRect);
		}

	}

	/**
	 * Asks for this code's map artefact data at level lvl, then bumps lvl. If data is found, it
	 * sends the create command with a listener that returns false.
	 */
	protected void TEST() {
		MapArtefactData mapArtData = MapArtefactData.MapArtefactStorage
				.getMapArtefact(code, lvl++);
		if (mapArtData != null) {
			mapArtData.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {
				@Override
				public boolean onSuccessCommand(
						HashMap<String, Object> productData) {
					return false;
				}
			});
		}
	}

	/**
	 * FIRST, OUTDOOR and CELLAR items go to their own manager. A GLOBAL item joins the manager of
	 * whichever map is shown now, and is added nowhere if none of the three is shown.
	 */
	public void addMapArtefactItemToScene() {
		Log.e("addmaits", code + " " + clipName);
		if (mapArtefactData.floor_id == LiquidStorage.FLOOR_FIRST) {
			MapArtefactItemManager.getInstance().addArtefactItem(this);
			MapArtefactItemManager.getInstance().registerTouchArea(
					touchAreaRect);
		} else if (mapArtefactData.floor_id == LiquidStorage.FLOOR_OUTDOOR) {
			MapArtefactItemManager.getInstanceOutdoor().addArtefactItem(this);
			MapArtefactItemManager.getInstanceOutdoor().registerTouchArea(
					touchAreaRect);
		} else if (mapArtefactData.floor_id == LiquidStorage.FLOOR_CELLAR) {
			MapArtefactItemManager.getInstanceCellar().addArtefactItem(this);
			MapArtefactItemManager.getInstanceCellar().registerTouchArea(
					touchAreaRect);
		} else if (mapArtefactData.floor_id == LiquidStorage.FLOOR_GLOBAL) {
			if (LiquidStorage.isOnFirstFloor()) {
				MapArtefactItemManager.getInstance().addArtefactItem(this);
				MapArtefactItemManager.getInstance().registerTouchArea(
						touchAreaRect);
			} else if (LiquidStorage.isOnOutdoorMap()) {
				MapArtefactItemManager.getInstanceOutdoor().addArtefactItem(this);
				MapArtefactItemManager.getInstanceOutdoor().registerTouchArea(
						touchAreaRect);
			} else if (LiquidStorage.isOnCellarMap()) {
				MapArtefactItemManager.getInstanceCellar().addArtefactItem(this);
				MapArtefactItemManager.getInstanceCellar().registerTouchArea(
						touchAreaRect);
			}
		}
	}

	/**
	 * Mirrors addMapArtefactItemToScene, so a GLOBAL item is found only while the same map is
	 * still shown.
	 */
	public void removeMapArtefactItemFromScene() {
		if (mapArtefactData.floor_id == LiquidStorage.FLOOR_FIRST) {
			MapArtefactItemManager.getInstance().removeArtefactItem(this);
			MapArtefactItemManager.getInstance().unregisterTouchArea(
					touchAreaRect);
		} else if (mapArtefactData.floor_id == LiquidStorage.FLOOR_OUTDOOR) {
			MapArtefactItemManager.getInstanceOutdoor().removeArtefactItem(this);
			MapArtefactItemManager.getInstanceOutdoor().unregisterTouchArea(
					touchAreaRect);
		} else if (mapArtefactData.floor_id == LiquidStorage.FLOOR_CELLAR) {
			MapArtefactItemManager.getInstanceCellar().removeArtefactItem(this);
			MapArtefactItemManager.getInstanceCellar().unregisterTouchArea(
					touchAreaRect);
		} else if (mapArtefactData.floor_id == LiquidStorage.FLOOR_GLOBAL) {
			if (LiquidStorage.isOnFirstFloor()) {
				MapArtefactItemManager.getInstance().removeArtefactItem(this);
				MapArtefactItemManager.getInstance().unregisterTouchArea(
						touchAreaRect);
			} else if (LiquidStorage.isOnOutdoorMap()) {
				MapArtefactItemManager.getInstanceOutdoor().removeArtefactItem(this);
				MapArtefactItemManager.getInstanceOutdoor().unregisterTouchArea(
						touchAreaRect);
			} else if (LiquidStorage.isOnCellarMap()) {
				MapArtefactItemManager.getInstanceCellar().removeArtefactItem(this);
				MapArtefactItemManager.getInstanceCellar().unregisterTouchArea(
						touchAreaRect);
			}
		}
	}

	/**
	 * Applies to whichever sprites exist.
	 */
	public void setVisible(boolean val) {
		isVisible = val;

		if (image != null) {
			image.setVisible(val);
		}

		if (groundImage != null) {
			groundImage.setVisible(val);
		}
	}

	public boolean isVisible() {
		return isVisible;
	}

	public boolean isClickable() {
		return isClickable;
	}

	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	/**
	 * Setting a listener also makes the item clickable.
	 */
	public void setOnClickListener(OnMapArtefactClickListener clickListener) {
		this.clickListener = clickListener;
		this.setClickable(true);
	}

	public Rectangle getTouchArea() {
		return touchAreaRect;
	}

	/**
	 * The first call builds the arrow and centres it horizontally over the regular sprite, or the
	 * ground sprite if there is none. It is raised so 85 percent of its height sits above the
	 * sprite's middle, and room 809 shifts it by (-50, -20). E.g. a 100x80 sprite at (400, 300)
	 * with a 30x40 arrow gives offsets (50-15, 40-34), placing it at (435, 306). Later calls only
	 * reattach a detached arrow, without building or animating it again.
	 */
	public void showArrow() {
		if (arrow == null) {
			float dx = 0;
			float dy = 0;
			if (mapArtefactData.room_id == 809) {
				dx = -50;
				dy = -20;
			}
			arrow = new Sprite(0, 0, MapGameObject.walkerSpriteFactory
					.getArrowDownRegion());
			Sprite base = image != null ? image : groundImage;
			float signRelX = base.getWidth() * 0.5f - arrow.getWidth() * 0.5f;
			float signRelY = base.getHeight() * 0.5f - arrow.getHeight()
					* 0.85f;
			arrow.setPosition(base.getX() + signRelX + dx, base.getY()
					+ signRelY + dy);
			GameObjectManager.get().getCurrentDropLayer().attachChild(arrow);
			registerMoveDown();
		} else if (arrow.getParent() == null) {
			GameObjectManager.get().getCurrentDropLayer().attachChild(arrow);
		}
	}

	/**
	 * Moves the arrow 20 units down over 0.5 s from where it is now. When done, registerMoveUp
	 * moves it back, and the two keep calling each other, so the arrow bobs endlessly.
	 */
	private void registerMoveDown() {
		arrow.registerEntityModifier(new MoveModifier(0.5f, // duration
				arrow.getX(), arrow.getX(), arrow.getY(), arrow.getY() + 20,
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						registerMoveUp();
					}
				}, EaseLinear.getInstance()));
	}

	/**
	 * The upward half of the bob; it hands back to registerMoveDown when it ends.
	 */
	private void registerMoveUp() {
		arrow.registerEntityModifier(new MoveModifier(0.5f, // duration
				arrow.getX(), arrow.getX(), arrow.getY(), arrow.getY() - 20,
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						registerMoveDown();
					}
				}, EaseLinear.getInstance()));
	}

	/**
	 * Only detaches the arrow and keeps it, so the next showArrow reattaches it instead of making
	 * a new one. An exception here is printed and ignored.
	 */
	public void hideArrow() {
		try {
			if (arrow != null) {
				arrow.detachSelf();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
