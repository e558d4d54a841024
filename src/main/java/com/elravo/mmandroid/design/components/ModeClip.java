/*
 * Shows a small mode badge chosen by a type string. The constructor cuts the matching region out
 * of the shared drop atlas, attaches a sprite to the given container and slides it into place.
 * remove later detaches it on the engine's update thread, and show toggles visibility without
 * detaching.
 */
package com.elravo.mmandroid.design.components;

import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.util.modifier.ease.EaseQuadInOut;

public class ModeClip {	
	
	private Entity mContainer;	
	private Sprite mClip;

	private static final float DURATION = 0.5f;
	
	public ModeClip(Entity atContainer, String type, float posX, float posY) {
		mContainer = atContainer;
		
		// Stays null for any type not matched below, and the check after the chain turns that into
		// an Error.
		TextureRegion modeClipRegion = null;
		


		// Each branch reads a rectangle as x, y, width and height from the same atlas, and several
		// types share one rectangle, so they draw the same image. Because the comparison calls
		// type.equals, a null type throws NullPointerException here instead of reaching the Error.
		if (type.equals("_word_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 271, 437, 56, 61, true);

		}else if (type.equals("_siluette_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 381, 361, 54, 69, true);

		} else if (type.equals("_night_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 325, 361, 56, 60, true);

		} else if (type.equals("_zodiac_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 327, 437, 52, 70, true);

		} else if (type.equals("_abracadabra_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 397, 265, 57, 74, true);

		} else if (type.equals("_light_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 271, 361, 54, 69, true);

		} else if (type.equals("_smoke_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 435, 361, 53, 76, true);

		} else if (type.equals("_idol_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 454, 265, 55, 74, true);

		} else if (type.equals("_ufo_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 379, 437, 54, 69, true);

		} else if (type.equals("_golem_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 454, 265, 55, 74, true);

		} else if (type.equals("_light2_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 271, 361, 54, 69, true);

		} else if (type.equals("_mirror_") || type.equals("_mirr_night_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 397, 265, 57, 74, true);

		} else if (type.equals("_storm_"))
		{

			modeClipRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getAtlasDropTexture(), 435, 361, 53, 76, true);

		}
		
		if(modeClipRegion == null) {
			throw new Error("ModeClip|ModeClip. Mode clip not found in texture. type = " + type);
		}
		
		mClip = new Sprite(posX, posY, modeClipRegion);
		// Starts the sprite at y 0 and moves it straight down to posY over half a second with quad
		// easing in and out, while x stays at posX. Example: posY 120 drops the badge from the
		// container's top edge to 120.
		mClip.registerEntityModifier(new MoveModifier(DURATION, posX, posX, 0, posY, EaseQuadInOut.getInstance()));
		
		atContainer.attachChild(mClip);
		

	}
	
	public void remove() {
		// Detaching is posted to the update thread so the scene graph is not changed during a
		// frame. Nothing happens if the container or the sprite is null.
		if(mContainer != null) if(mClip != null) GameObjectManager.get().getEngine().runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				mClip.detachSelf();				
			}
		});
		
	}
	
	public void show(boolean visible) {
		// Hiding keeps the sprite attached, unlike remove.
		if(mClip != null) mClip.setVisible(visible);
	}

}
