/*
 * Shows the image of a needed item above a point. The constructor looks up the image and its size
 * by item id, cuts the region from that image's atlas, attaches a sprite to the container and
 * slides it down into place. remove detaches it through the map scene.
 */
package com.elravo.mmandroid.design.components;

import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapNeedArtikulManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.util.modifier.ease.EaseQuadInOut;

public class NeedArtikulClip {
	
	private Entity mContainer;	
	private Sprite mClip;
	
	private static final float DURATION = 1.2f;
	
	public NeedArtikulClip(Entity atContainer, int artikulId, float posX, float posY) {
		mContainer = atContainer;

		String image = MapNeedArtikulManager.getImageByCode(artikulId);
		int w = MapNeedArtikulManager.getSizeByImage(image).width;
		int h = MapNeedArtikulManager.getSizeByImage(image).height;
		// Centres the image horizontally on posX and raises it 90 pixels above posY. Example:
		// width 40 at posX 200 gives x 180.
		posX = posX - w/2;
		posY = posY - 90;
		
		ITexture texture = TextureManagerMH.getInstance().getAtlasNeedArtikulByImage(image);
		// The region starts at the atlas origin and is one pixel smaller than the stored size in
		// each direction.
		TextureRegion needArtikulClipRegion = TextureRegionFactory.extractFromTexture(texture, 0, 0, w-1, h-1, true);



		if(needArtikulClipRegion == null) {
			throw new Error("NeedArtikulClip|NeedArtikulClip. needArtikulClip not found in texture. artikulId = " + artikulId);
		}
		
		// per-artikul position corrections
		if (artikulId == 6015)
		{
			posX = posX + 8;
			posY = posY + 53;
		}
		if (artikulId == 9964)
		{
			posX = posX + 38;
			posY = posY - 20;
		}
		if (artikulId == 12819)
		{
			posX = posX + 10;
			posY = posY + 40;
		}
		
		mClip = new Sprite(posX, posY, needArtikulClipRegion);
		// Slides from y 0 down to the final y over 1.2 seconds with quad easing, while x stays
		// fixed.
		mClip.registerEntityModifier(new MoveModifier(DURATION, posX, posX, 0, posY, EaseQuadInOut.getInstance()));
		
		atContainer.attachChild(mClip);
		

	}
	
	public void remove() {
		if(mContainer != null) {
			// The detach is posted through the map scene's runnable queue instead of being done at
			// once.
			GameObjectManager.get().getMapObject().mScene.postRunnable(new Runnable() {
				@Override
					public void run() {
					mContainer.detachChild(mClip);
					}
				});
		}
	}

}
