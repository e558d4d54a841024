/*
 * Map sprite that claims a touch release only when it lands on the coin of one of the dropped
 * items listed in MapDropItemManager.
 */
package com.elravo.mmandroid.andengine.extension;

import com.elravo.mmandroid.components.roomui.DropItem;
import com.elravo.mmandroid.managers.MapDropItemManager;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class SpriteMapPart extends Sprite
{

	public SpriteMapPart(float pX, float pY, TextureRegion pTextureRegion) 
	{
		super(pX, pY, pTextureRegion);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) 
	{
		boolean result = false;
		// Only ACTION_UP is checked. Every other action returns false, so the touch passes on to
		// other areas.
		switch(pSceneTouchEvent.getAction())
		{
			case TouchEvent.ACTION_UP:
			{
				// Hit-testing uses scene coordinates, not the local coordinates given to this
				// method.
				for(DropItem p : MapDropItemManager.dropList)
					if (p.coin.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()))
					{
						result = true;
						// Exits only the loop. The outer break then leaves the switch.
						break;
					}
				break;
			}
		}
		return result;
	}
}
