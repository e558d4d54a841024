/*
 * Shows a bar texture inside a HudClippingEntity sized to that texture, and narrows the entity's
 * inherited width to a percentage of the full width.
 */
package com.elravo.mmandroid.andengine.components;

import android.util.Log;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class ProgressBar extends HudClippingEntity
{
	private Sprite bg;
	private float baseWidth;
	
	public ProgressBar(float pX, float pY, TextureRegion pTextureRegion)
	{
		super(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight());
		baseWidth = pTextureRegion.getWidth();
		bg = new Sprite(0, 0, pTextureRegion);
		attachChild(bg);
	}
	
	public void setProcentProgress(int procent)
	{
		// Example: 37 percent of a 200-wide texture gives 74; the percentage is not clamped to
		// 0-100.
		mWidth = Math.round(baseWidth * ((float)procent / 100f));
		
		Log.d("vvv|Scissors|setProcentProgress", "procent=" + procent);
	}
}
