// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.view;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.util.AttributeSet;

import org.anddev.andengine.engine.Engine;

/**
 * The engine's surface: it hands its touches to the engine and tells the engine its size.
 * Its size comes from the engine's resolution policy.
 */
public class RenderSurfaceView extends GLSurfaceView {

	private Engine mEngine;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public RenderSurfaceView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setRenderer(final Engine pEngine) {
		this.setOnTouchListener(pEngine);
		this.setRenderer(new Renderer(pEngine));
	}

	@Override
	public void setRenderer(final GLSurfaceView.Renderer pRenderer) {
		super.setRenderer(pRenderer);
		if(pRenderer instanceof Renderer) {
			this.mEngine = ((Renderer) pRenderer).mRendererEngine;
			if(this.getWidth() > 0) {
				this.mEngine.setSurfaceSize(this.getWidth(), this.getHeight());
			}
		}
	}

	public void setSurfaceCreatedListener(final ISurfaceCreatedListener pSurfaceCreatedListener) {
		if(this.mRenderer instanceof Renderer) {
			((Renderer) this.mRenderer).setSurfaceCreatedListener(pSurfaceCreatedListener);
		}
	}

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		if(this.mEngine == null) {
			super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		} else {
			this.mEngine.getEngineOptions().getResolutionPolicy().onMeasure(this, pWidthMeasureSpec, pHeightMeasureSpec);
		}
	}

	public void setMeasuredDimensionProxy(final int pMeasuredWidth, final int pMeasuredHeight) {
		this.setMeasuredDimension(pMeasuredWidth, pMeasuredHeight);
	}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		if(this.mEngine != null) {
			this.mEngine.setSurfaceSize(pWidth, pHeight);
		}
	}

	public static class Renderer implements GLSurfaceView.Renderer {

		private final Engine mRendererEngine;
		private ISurfaceCreatedListener mSurfaceCreatedListener;

		public Renderer(final Engine pEngine) {
			this.mRendererEngine = pEngine;
		}

		public void setSurfaceCreatedListener(final ISurfaceCreatedListener pSurfaceCreatedListener) {
			this.mSurfaceCreatedListener = pSurfaceCreatedListener;
		}

		/**
		 * Sets up no GL state and only tells the listener, unlike AndEngine, whose renderer sets
		 * blending, textures, culling and the other GL defaults here.
		 */
		@Override
		public void onSurfaceCreated(final GL10 pGL, final EGLConfig pEGLConfig) {
			if(this.mSurfaceCreatedListener != null) {
				this.mSurfaceCreatedListener.onSurfaceCreated();
			}
		}

		/**
		 * Sets no GL viewport, unlike AndEngine, which also fits the viewport to the new size.
		 */
		@Override
		public void onSurfaceChanged(final GL10 pGL, final int pWidth, final int pHeight) {
			this.mRendererEngine.setSurfaceSize(pWidth, pHeight);
		}

		@Override
		public void onDrawFrame(final GL10 pGL) {
			this.mRendererEngine.onDrawFrame(pGL);
		}
	}
}
