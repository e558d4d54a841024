/*
 * Draws a name label on a three-piece ribbon: a left cap, a middle piece stretched to the text's
 * width, and a right cap, laid out left to right with the text over the middle. Width and height
 * report the middle piece, and setPosition shifts the ribbon so the given x lands where the middle
 * starts. doDraw records the camera zoom, which applyScale divides out on later draws.
 */
package com.elravo.mmandroid.design.components;

import com.elravo.mmandroid.graph.FColor;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.entity.primitive.BaseRectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.HorizontalAlign;

public class MonsterRibbon extends BaseRectangle {
	// ===========================================================
	// Fields
	// ===========================================================
	private Sprite ribbonLeft;
	private Sprite ribbonRight;
	private Sprite ribbonMiddle;

	private Text name;
	
	private float mScaleCamera = 1f;


	// ===========================================================
	// Constructors
	// ===========================================================
	public MonsterRibbon(TextureRegion ribbonLeftRegion, TextureRegion ribbonMiddleRegion, TextureRegion ribbonRightRegion, Font font, String text, FColor color) {
		super(0, 0, 0, 0);
		
		this.ribbonLeft = new Sprite(0, 0, ribbonLeftRegion);

		// Text starts right after the left cap and 5 pixels down, so it sits over the middle
		// piece.
		this.name = new Text(ribbonLeft.getWidth(), 5, font, text, HorizontalAlign.CENTER);
		this.setTextColor(color.pRed, color.pGreen, color.pBlue); 

		this.ribbonMiddle = new Sprite(ribbonLeft.getWidth(), 0, ribbonMiddleRegion);
		// Stretching the middle to the text's width makes the ribbon grow with the name.
		this.ribbonMiddle.setWidth(name.getWidth());


		// The right cap goes after the left cap plus the stretched middle. Example: caps 10 wide
		// and text 60 wide put it at x 70, giving a full width of 80.
		this.ribbonRight = new Sprite(ribbonMiddle.getWidth() + ribbonLeft.getWidth(), 0, ribbonRightRegion);

		this.attachChild(ribbonLeft);
		this.attachChild(ribbonMiddle);
		this.attachChild(ribbonRight);
		this.attachChild(name);

		// Scaling pivots around the centre of the full ribbon, caps included.
		this.setScaleCenter(getFullWidth()/2, getHeight()/2);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	@Override
	public void setAlpha(final float pAlpha)
	{
		this.ribbonMiddle.setAlpha(pAlpha);
		this.ribbonLeft.setAlpha(pAlpha);
		this.ribbonRight.setAlpha(pAlpha);
		this.name.setAlpha(pAlpha);
	}

	@Override
	public void setPosition(float pX, float pY) {
		// Subtracting the left cap width aligns pX with the middle piece, so a caller centring on
		// getWidth centres the text, not the whole ribbon.
		super.setPosition(pX - ribbonLeft.getWidth(), pY);
	}
	
	public float getFullWidth() {
		return ribbonMiddle.getWidth() + ribbonLeft.getWidth() + ribbonRight.getWidth();
	}

	@Override
	public float getHeight() {
		return this.ribbonMiddle.getHeight();
	}

	@Override
	public float getWidth() {
	    // Only the middle piece counts. getFullWidth gives the width with caps.
	    return this.ribbonMiddle.getWidth();
	  }
	
	public void setTextColor(float pRed, float pGreen, float pBlue) {
		this.name.setColor(pRed, pGreen, pBlue);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	protected void doDraw(GL10 pGL, Camera pCamera){
		super.doDraw(pGL, pCamera);
		if(pCamera instanceof ZoomCamera){
			// Only a ZoomCamera changes the stored factor. Other cameras leave the last value,
			// which starts at 1.
			mScaleCamera = ((ZoomCamera) pCamera).getZoomFactor();
	    }
	}
	
	  // keeps the ribbon at a constant on-screen size regardless of camera zoom
	  @Override
	  protected void applyScale(GL10 pGL)
	  {
	    final float scaleX = mScaleX;
	    final float scaleY = mScaleY;
	    // Example: zoom 2 with a stored scale of 1 applies 0.5 for this draw.
	    mScaleX /= this.mScaleCamera;
	    mScaleY /= this.mScaleCamera;
	    super.applyScale(pGL);
	    // Restoring the fields leaves the entity's own scale unchanged for getters and modifiers.
	    mScaleX = scaleX;
	    mScaleY = scaleY;
	  }
}
