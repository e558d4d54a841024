// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.view;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A surface view that keeps its renderer; the stand-in opens no GL context and runs no GL thread. */
public class GLSurfaceView extends SurfaceView {

	protected Renderer mRenderer;

	public GLSurfaceView(final Context pContext) {
		super(pContext);
	}

	public GLSurfaceView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setRenderer(final Renderer pRenderer) {
		this.mRenderer = pRenderer;
	}

	public void setEGLConfigChooser(final boolean pNeedDepth) {
	}

	public void setEGLConfigChooser(final int pRedSize, final int pGreenSize, final int pBlueSize, final int pAlphaSize, final int pDepthSize, final int pStencilSize) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public static interface Renderer {
		public void onSurfaceCreated(final GL10 pGL, final EGLConfig pEGLConfig);

		public void onSurfaceChanged(final GL10 pGL, final int pWidth, final int pHeight);

		public void onDrawFrame(final GL10 pGL);
	}
}
