/*
 * Draws the particle system on a GLSurfaceView's render thread by forwarding each frame to
 * ParticleManager. Both surface callbacks set a 2D orthographic projection the size of the view
 * with y growing downward, so particle coordinates match view pixels. release drops the manager so
 * later frames draw nothing.
 */
package com.elravo.mmandroid.particles;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ParticleGLSurfaceRenderer implements GLSurfaceView.Renderer {
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private ParticleManager particleManager = null;


    public ParticleGLSurfaceRenderer(ParticleManager particle) {
        particleManager = particle;
    }

    public void release() {
        particleManager = null;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if( particleManager != null )
            particleManager.onDrawFrame(gl);
    }

    /**
     * Runs after onSurfaceCreated, where the size fields were still zero, and gives the real
     * viewport; glLoadIdentity resets the projection matrix selected there.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;

        gl.glViewport(0, 0, mViewWidth, mViewHeight);

        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, 0.0f, mViewWidth, mViewHeight, 0.0f );
    }
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glViewport(0, 0, mViewWidth, mViewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, 0.0f, mViewWidth, mViewHeight, 0.0f );


        if( particleManager != null )
            particleManager.onSurfaceCreated();

    }
}
