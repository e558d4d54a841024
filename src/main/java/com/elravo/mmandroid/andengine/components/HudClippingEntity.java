/*
 * Restricts drawing of its children to a rectangle by enabling the OpenGL scissor test around the
 * normal draw. Each frame, its accumulated position and its size are converted from camera units
 * to surface pixels.
 */
package com.elravo.mmandroid.andengine.components;

import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;

public class HudClippingEntity extends Entity {
	protected float mWidth, mHeight;
	// Zoom factor of camera.
	protected float zoomFactor = 0;
	protected PointF point = null;
	// Resolution based scale factors.
	protected float screenRatioX = 1.0f;
	protected float screenRatioY = 1.0f;

	public HudClippingEntity(float pX, float pY, float pWidth, float pHeight) {
		super(pX, pY);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	private int oldX = -1;
	private int oldY = -1;
	@Override
	protected void onManagedDraw(GL10 pGL, Camera pCamera) {
		// Sums x and y of the entity and its ancestors, skipping the topmost one whose parent is
		// null; scale and rotation are not applied.
		point = localToGlobal(this);
		pGL.glPushMatrix();
		pGL.glEnable(GL10.GL_SCISSOR_TEST);
		float ratioX = pCamera.getSurfaceWidth() / pCamera.getWidthRaw();
		float ratioY = pCamera.getSurfaceHeight() / pCamera.getHeightRaw();
		int newX    = Math.round(point.x * ratioX) - 2;
		// GL scissor y counts from the bottom, so the top edge is flipped. Example: with surface
		// height 480 and camera height 240 (ratio 2), y 20 and height 50 give newY = 480 - 140 =
		// 340. The x edge is shifted 2 pixels left.
		int newY    = Math.round( pCamera.getSurfaceHeight() - (point.y + this.mHeight) * ratioY );
	    // Scaled from camera units to surface pixels; not adjusted by zoomFactor.
	    int w       = Math.round(mWidth * ratioX);
	    int h       = Math.round(mHeight * ratioY);
	    pGL.glScissor(newX, newY, w, h);
	    if (newX != oldX || newY != oldY) {
	    	oldX = newX;
	    	oldY = newY;
	    }
		super.onManagedDraw(pGL, pCamera);
		// The scissor test is turned off after the children draw, so later drawing is unclipped.
		pGL.glDisable(GL10.GL_SCISSOR_TEST);
		pGL.glPopMatrix();
	}

	protected static PointF localToGlobal(IEntity ent) {
		float difX = ent.getX();
		float difY = ent.getY();
		IEntity parent = ent.getParent();
		while (parent != null && parent.getParent() != null) {
			difX += parent.getX();
			difY += parent.getY();
			parent = parent.getParent();
		}
		return new PointF(difX, difY);

	}
}
