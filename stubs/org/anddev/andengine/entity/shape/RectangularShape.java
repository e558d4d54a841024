// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.shape;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.collision.ShapeCollisionChecker;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public abstract class RectangularShape extends Shape {

	protected float mBaseWidth;
	protected float mBaseHeight;
	protected float mWidth;
	protected float mHeight;

	public RectangularShape(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY);
		this.mBaseWidth = pWidth;
		this.mBaseHeight = pHeight;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mRotationCenterX = pWidth * 0.5f;
		this.mRotationCenterY = pHeight * 0.5f;
		this.mScaleCenterX = this.mRotationCenterX;
		this.mScaleCenterY = this.mRotationCenterY;
	}

	@Override
	public float getWidth() {
		return this.mWidth;
	}

	@Override
	public float getHeight() {
		return this.mHeight;
	}

	@Override
	public float getBaseWidth() {
		return this.mBaseWidth;
	}

	@Override
	public float getBaseHeight() {
		return this.mBaseHeight;
	}

	public void setWidth(final float pWidth) {
		this.mWidth = pWidth;
	}

	public void setHeight(final float pHeight) {
		this.mHeight = pHeight;
	}

	public void setSize(final float pWidth, final float pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public void setBaseSize() {
		this.setSize(this.mBaseWidth, this.mBaseHeight);
	}

	/** The four corners in scene coordinates. */
	protected float[] getSceneVertices() {
		final float width = this.getWidth();
		final float height = this.getHeight();
		final float[] vertices = new float[] { 0, 0, width, 0, width, height, 0, height };
		this.getLocalToSceneTransformation().transform(vertices);
		return vertices;
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		final float[] vertices = this.getSceneVertices();
		return ShapeCollisionChecker.checkContains(vertices, vertices.length, pX, pY);
	}

	/**
	 * Counts a collision only when a corner of one shape lies inside the other, unlike AndEngine,
	 * which also tests edge crossings, so two thin bars crossed like a plus sign collide there but
	 * not here.
	 */
	@Override
	public boolean collidesWith(final IShape pOtherShape) {
		if(!(pOtherShape instanceof RectangularShape)) {
			return false;
		}
		final float[] a = this.getSceneVertices();
		final float[] b = ((RectangularShape) pOtherShape).getSceneVertices();
		for(int i = 0; i < 8; i += 2) {
			if(ShapeCollisionChecker.checkContains(b, 8, a[i], a[i + 1]) || ShapeCollisionChecker.checkContains(a, 8, b[i], b[i + 1])) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isCulled(final Camera pCamera) {
		final float x = this.mX;
		final float y = this.mY;
		return x > pCamera.getMaxX() || y > pCamera.getMaxY() || x + this.getWidthScaled() < pCamera.getMinX() || y + this.getHeightScaled() < pCamera.getMinY();
	}

	/**
	 * Null in this stub, unlike AndEngine, where a rectangular shape keeps a vertex buffer of its
	 * four corners.
	 */
	@Override
	protected VertexBuffer getVertexBuffer() {
		return null;
	}

	@Override
	protected void onUpdateVertexBuffer() {
	}

	@Override
	protected void drawVertices(final GL10 pGL, final Camera pCamera) {
		pGL.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
