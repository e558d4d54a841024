/*
 * Extends AndEngine's renderer so the shared ParticleManager draws after every engine frame and
 * sets itself up whenever the GL surface is created.
 */
package com.elravo.mmandroid.andengine.extension;

import android.opengl.GLU;

import com.elravo.mmandroid.particles.ParticleManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.opengl.view.RenderSurfaceView;

public class ParticleRenderer extends RenderSurfaceView.Renderer
{
	private ParticleManager particleManager;
	public final Engine mEngine;

	public ParticleRenderer(Engine pEngine) 
	{
		super(pEngine);
		particleManager = ParticleManager.get();
		mEngine = pEngine;
	}

	@Override
	public void onDrawFrame(GL10 pGL)
	{
		super.onDrawFrame(pGL);
		// Runs after the engine frame, so particles are drawn over the scene.
		particleManager.onDrawFrame(pGL);
	}

	@Override
	public void onSurfaceChanged(GL10 pGL, int pWidth, int pHeight) 
	{
		super.onSurfaceChanged(pGL, pWidth, pHeight);
		// Sets a 2D orthographic projection with y flipped. On an 800x480 surface, (0,0) maps to
		// the top-left corner and (800,480) to the bottom-right.
		GLU.gluOrtho2D(pGL, 0.0f, pWidth, pHeight, 0.0f);
	}

	@Override
	public void onSurfaceCreated(GL10 pGL, EGLConfig pEGLConfig) 
	{
		super.onSurfaceCreated(pGL, pEGLConfig);
		{
			pGL.glDisable(GL10.GL_DEPTH_TEST);
			pGL.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			// Leaves the projection matrix selected when the particle manager sets itself up.
			pGL.glMatrixMode(GL10.GL_PROJECTION);
			particleManager.onSurfaceCreated();
		}
	}
}
