/*
 * Render surface view that installs ParticleRenderer in place of AndEngine's default renderer. It
 * forwards measuring and surface-created callbacks to the engine and renderer. setRenderer must
 * run before the view is measured or given a surface listener, because both depend on mRenderer.
 */
package com.elravo.mmandroid.andengine.extension;

import android.content.Context;
import android.util.AttributeSet;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.opengl.view.ISurfaceCreatedListener;
import org.anddev.andengine.opengl.view.RenderSurfaceView;

public class RenderSurfaceViewParticles extends RenderSurfaceView
{
	/**
	 * Null until setRenderer runs. onMeasure and setSurfaceCreatedListener dereference it.
	 */
	private ParticleRenderer mRenderer;
	
	public RenderSurfaceViewParticles(Context pContext) 
	{
		super(pContext);
	}

	public RenderSurfaceViewParticles(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
	}

	@Override
	public void setRenderer(final Engine pEngine) 
	{
		// The engine handles this view's touches.
		this.setOnTouchListener(pEngine);
		mRenderer = new ParticleRenderer(pEngine);
		super.setRenderer(mRenderer);
	}

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) 
	{
		/* Do not call super method. */
		this.mRenderer.mEngine.getEngineOptions().getResolutionPolicy().onMeasure(this, pWidthMeasureSpec, pHeightMeasureSpec);
	}

	@Override
	public void setMeasuredDimensionProxy(final int pMeasuredWidth, final int pMeasuredHeight) 
	{
		// Gives the resolution policy access to the protected setMeasuredDimension.
		this.setMeasuredDimension(pMeasuredWidth, pMeasuredHeight);
	}

	@Override
	public void setSurfaceCreatedListener(final ISurfaceCreatedListener pSurfaceCreatedListener)
	{
		this.mRenderer.setSurfaceCreatedListener(pSurfaceCreatedListener);
	}
}
