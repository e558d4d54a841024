/*
 * Draws its children clipped to a width-by-height rectangle at its own position, using the OpenGL
 * scissor test around the normal child drawing. The constructor maps camera units to view pixels
 * using the size of a layout view, and each frame turns the entity's summed position into scissor
 * coordinates.
 */
package com.elravo.mmandroid.graph;

import android.graphics.PointF;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.ui.activity.BaseGameActivity;

public class ClippingEntity extends Entity {

	private float zoomFactor = 0.0f;
	private PointF point = null;
	private float mWidth;
	private float mHeight;
	
	protected float screenRatioX = 1.0f;
	protected float screenRatioY = 1.0f;
	

	public ClippingEntity(final float pX, final float pY, float pWidth, float pHeight) {
		super(pX, pY);

		mWidth = pWidth;
		mHeight = pHeight;
		
		Camera camera = ((BaseGameActivity)LiquidStorage.getCurrentActivity()).getEngine().getCamera();
		
		View hrLay = LiquidStorage.getActivity().findViewById(R.id.scrollHouseImageLayout);
		
		// Pixels per camera unit: view size in pixels over camera size. If the view has not been
		// laid out yet its size is zero, and so is the ratio.
		screenRatioX = hrLay.getWidth() / camera.getWidth();
		screenRatioY = hrLay.getHeight() / camera.getHeight(); 
	}

	protected void doDraw(GL10 pGL, Camera pCamera) 
	{
		super.doDraw(pGL, pCamera);
	}


	@Override
	protected void onManagedDraw(GL10 pGL, Camera pCamera) 
	{
		point = localToGlobal(this);

		zoomFactor = ((ZoomCamera)pCamera).getZoomFactor();
		pGL.glPushMatrix();
		pGL.glEnable(GL10.GL_SCISSOR_TEST);
		// glScissor counts y from the bottom edge, so the box's lower edge is camera height minus
		// (top + height).
		pGL.glScissor((int)((-pCamera.getMinX() + point.x)  * screenRatioX), 
				(int)((pCamera.getHeight() -  (-pCamera.getMinY() + point.y + mHeight)) * screenRatioY), (int)(mWidth * zoomFactor * screenRatioX), 
	           (int)(mHeight * zoomFactor * screenRatioY));
		
    	super.onManagedDraw(pGL, pCamera);
    	pGL.glDisable(GL10.GL_SCISSOR_TEST);
    	pGL.glPopMatrix();
	}
	
	/**
	 * Adds the positions of the entity and its ancestors, leaving out the top ancestor, the one
	 * with no parent.
	 */
	private static PointF localToGlobal(IEntity entity) {
		float difX = entity.getX();
		float difY = entity.getY();
		IEntity parent = entity.getParent();
		while (parent != null && parent.getParent() != null) {
			difX += parent.getX();
			difY += parent.getY();
			parent = parent.getParent();
		} 
		return new PointF(difX, difY);
	}
}
