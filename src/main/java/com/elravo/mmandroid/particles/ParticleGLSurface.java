package com.elravo.mmandroid.particles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * Transparent GL surface laid over the game that draws the particle effects of ParticleManager.
 */
public class ParticleGLSurface extends GLSurfaceView {

	private ParticleGLSurfaceRenderer renderer;

	public ParticleGLSurface(Context context) {
		super(context);
		// 8 bits per RGBA channel on a translucent surface laid above the game surface, so only
		// the particles show.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderMediaOverlay(true);
		renderer = new ParticleGLSurfaceRenderer(ParticleManager.get());
		setRenderer(renderer);
	}

	public void release() {
		renderer.release();
	}
}
