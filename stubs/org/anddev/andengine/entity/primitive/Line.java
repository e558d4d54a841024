// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.primitive;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.shape.IShape;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public class Line extends Shape {

	protected float mX2;
	protected float mY2;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2) {
		super(pX1, pY1);
		this.mX2 = pX2;
		this.mY2 = pY2;
	}

	public float getX2() {
		return this.mX2;
	}

	public float getY2() {
		return this.mY2;
	}

	@Override
	public float getWidth() {
		return this.mX2 - this.mX;
	}

	@Override
	public float getHeight() {
		return this.mY2 - this.mY;
	}

	@Override
	public float getBaseWidth() {
		return this.getWidth();
	}

	@Override
	public float getBaseHeight() {
		return this.getHeight();
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		return false;
	}

	@Override
	public boolean collidesWith(final IShape pOtherShape) {
		// This stub always reports no collision. AndEngine's Line checks line-against-line and
		// line-against-rectangle overlap.
		return false;
	}

	@Override
	protected boolean isCulled(final Camera pCamera) {
		return false;
	}

	@Override
	protected VertexBuffer getVertexBuffer() {
		// This stub has no vertex buffer and returns null. AndEngine's Line returns the buffer
		// holding its two end points.
		return null;
	}

	@Override
	protected void onUpdateVertexBuffer() {
	}

	@Override
	protected void drawVertices(final GL10 pGL, final Camera pCamera) {
		pGL.glDrawArrays(GL10.GL_LINES, 0, 2);
	}
}
