/*
 * Draws an untextured shape from a flat array of x,y pairs joined by byte indexes as a triangle
 * strip, and tests touches against four of its points. The constructor loads the vertex data into
 * a managed GPU buffer, copies the indexes into a native-order direct buffer and works out a
 * bounding box. getWidth, getHeight and isCulled use that box scaled by the current scale.
 * contains and the fillVertices methods write into one static eight-float array, shared by every
 * instance and overwritten on each call.
 */
package com.elravo.mmandroid.components.roomui.room_image;

import com.elravo.mmandroid.RoomButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.collision.ShapeCollisionChecker;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.shape.IShape;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public class Polygon extends Shape {
	
	private static final int BLENDFUNCTION_SOURCE_DEFAULT = GL10.GL_SRC_ALPHA;
	private static final int BLENDFUNCTION_DESTINATION_DEFAULT = GL10.GL_ONE_MINUS_SRC_ALPHA;
	private static float[] VERTICES_CONTAINS_TMP = new float[8];
	private RoomButton.ShapeData _shapeData = null;
	private float _width, _height;
	private float _baseWidth, _baseHeight;
	private ByteBuffer indexBuffer;
	
	private PolygonVertexBuffer mPolygonVertexBuffer;
	
	public Polygon(float pX, float pY, RoomButton.ShapeData shapeData) {
		super(pX, pY);
	
		_shapeData = shapeData;
		// Sized from the length of the flat array, so each float in ShapeData.vertices has room in
		// the buffer.
		mPolygonVertexBuffer = new PolygonVertexBuffer(_shapeData.vertices.length, GL11.GL_STATIC_DRAW);
		BufferObjectManager.getActiveInstance().loadBufferObject(mPolygonVertexBuffer);
		// Runs only after the buffer is loaded, and copies the vertices into it through
		// onUpdateVertexBuffer.
		updateVertexBuffer();
		
		// Direct memory in native byte order lets OpenGL read the indexes; one byte per index
		// means values up to 255, read unsigned.
		indexBuffer = ByteBuffer.allocateDirect(_shapeData.indexes.length);
		indexBuffer.order(ByteOrder.nativeOrder());
		indexBuffer.put(_shapeData.indexes);
		// Rewinds after put so that drawing reads the indexes from the first one.
		indexBuffer.position(0);
		
		this.setBlendFunction(BLENDFUNCTION_SOURCE_DEFAULT, BLENDFUNCTION_DESTINATION_DEFAULT);
		setSize();
		
	}
	
	protected VertexBuffer getVertexBuffer() {
		return mPolygonVertexBuffer;
	}

	/**
	 * Bounding box of all points, with x at even and y at odd positions: for {0,0, 10,0, 0,20,
	 * 10,20} width is 10 and height 20.
	 */
	private void setSize() {
		float leftx = _shapeData.vertices[0];
		float lefty = _shapeData.vertices[1];
		float rightx = _shapeData.vertices[0];
		float righty = _shapeData.vertices[1];
		
		for(int i = 0; i < _shapeData.vertices.length; i += 2) {
			if(_shapeData.vertices[i] < leftx) {
				leftx = _shapeData.vertices[i];
			} else if(_shapeData.vertices[i] > rightx) {
				rightx = _shapeData.vertices[i];
			}	
			
			if(_shapeData.vertices[i+1] < lefty) {
				lefty = _shapeData.vertices[i+1];
			} else if(_shapeData.vertices[i+1] > righty) {
				righty = _shapeData.vertices[i+1];
			}
		}
		
		_baseWidth = _width = rightx - leftx;
		_baseHeight = _height = righty - lefty;
	}
	
	@Override
	protected boolean isCulled(Camera pCamera) {
		float x = this.mX;
		float y = this.mY;

		// Culled only when the box, placed at the shape's position with scaled size, lies wholly
		// past one of the camera's edges.
		return x > pCamera.getMaxX() || y > pCamera.getMaxY() || x + this.getWidth() < pCamera.getMinX() || y + this.getHeight() < pCamera.getMinY();
	}	
	
	@Override
	protected void drawVertices(GL10 pGL, Camera pCamera) {
		// Draws vertices.length/2 points, so 8 floats draw 4 points; indexes must hold at least
		// that many entries.
		pGL.glDrawElements(GL10.GL_TRIANGLE_STRIP, _shapeData.vertices.length/2, GL10.GL_UNSIGNED_BYTE, indexBuffer); 

	}

	@Override
	public void reset() {
		super.reset();
		// Sets the alpha blending again after the base reset.
		this.setBlendFunction(BLENDFUNCTION_SOURCE_DEFAULT, BLENDFUNCTION_DESTINATION_DEFAULT);
	}
	
	@Override
	public boolean contains(float pX, float pY) {
		this.fillVertices();
		return ShapeCollisionChecker.checkContains(VERTICES_CONTAINS_TMP, VERTICES_CONTAINS_TMP.length, pX, pY);
	}
	
	/**
	 * For a four-point strip v0..v3 it takes v1, v3, v2, v0, which walks the quad's outline, and
	 * then maps those points into scene coordinates.
	 */
	protected void fillVertices() {
		VERTICES_CONTAINS_TMP[0] = _shapeData.vertices[2];
		VERTICES_CONTAINS_TMP[1] = _shapeData.vertices[3];
		
		VERTICES_CONTAINS_TMP[2] = _shapeData.vertices[_shapeData.vertices.length - 2];
		VERTICES_CONTAINS_TMP[3] = _shapeData.vertices[_shapeData.vertices.length - 1];
		
		VERTICES_CONTAINS_TMP[4] = _shapeData.vertices[_shapeData.vertices.length - 4];
		VERTICES_CONTAINS_TMP[5] = _shapeData.vertices[_shapeData.vertices.length - 3];
		
		VERTICES_CONTAINS_TMP[6] = _shapeData.vertices[0];
		VERTICES_CONTAINS_TMP[7] = _shapeData.vertices[1];
		
		this.getLocalToSceneTransformation().transform(VERTICES_CONTAINS_TMP);
	}
	
	/**
	 * Same outline from v1, the third point from the end, the last point and v0.
	 */
	protected void fillVerticesForGarage() {
		VERTICES_CONTAINS_TMP[0] = _shapeData.vertices[2];
		VERTICES_CONTAINS_TMP[1] = _shapeData.vertices[3];
		
		VERTICES_CONTAINS_TMP[2] = _shapeData.vertices[_shapeData.vertices.length - 6];
		VERTICES_CONTAINS_TMP[3] = _shapeData.vertices[_shapeData.vertices.length - 5];
		
		VERTICES_CONTAINS_TMP[4] = _shapeData.vertices[_shapeData.vertices.length - 2];
		VERTICES_CONTAINS_TMP[5] = _shapeData.vertices[_shapeData.vertices.length - 1];
		
		VERTICES_CONTAINS_TMP[6] = _shapeData.vertices[0];
		VERTICES_CONTAINS_TMP[7] = _shapeData.vertices[1];
		
		this.getLocalToSceneTransformation().transform(VERTICES_CONTAINS_TMP);
	}
	
	/**
	 * Same outline from v2, the second point from the end, the last point and v0.
	 */
	protected void fillVerticesForLarder() {
		VERTICES_CONTAINS_TMP[0] = _shapeData.vertices[4];
		VERTICES_CONTAINS_TMP[1] = _shapeData.vertices[5];
		
		VERTICES_CONTAINS_TMP[2] = _shapeData.vertices[_shapeData.vertices.length - 4];
		VERTICES_CONTAINS_TMP[3] = _shapeData.vertices[_shapeData.vertices.length - 3];
		
		VERTICES_CONTAINS_TMP[4] = _shapeData.vertices[_shapeData.vertices.length - 2];
		VERTICES_CONTAINS_TMP[5] = _shapeData.vertices[_shapeData.vertices.length - 1];
		
		VERTICES_CONTAINS_TMP[6] = _shapeData.vertices[0];
		VERTICES_CONTAINS_TMP[7] = _shapeData.vertices[1];
		
		this.getLocalToSceneTransformation().transform(VERTICES_CONTAINS_TMP);
	}
	
	@Override
	public boolean collidesWith(IShape pOtherShape) {
		return false;
	}
	
	@Override
	protected void onInitDraw(GL10 pGL) {
		if(pGL != null) {
			super.onInitDraw(pGL);
        	// The shape has no texture, so texture coordinates and texturing are switched off
        	// before it is drawn.
        	GLHelper.disableTexCoordArray(pGL);
        	GLHelper.disableTextures(pGL);
        	GLHelper.disableCulling(pGL);
        	
		}
	}
	
	@Override
	protected void onApplyTransformations(GL10 pGL) {
		super.onApplyTransformations(pGL);
	}
	
	@Override
	protected void onUpdateVertexBuffer() {
		mPolygonVertexBuffer.update(_shapeData.vertices);
	}	
	
	/**
	 * Unscaled bounding width times the current x scale, so at scale 2 a 10-wide shape gives 20.
	 */
	@Override
	public float getWidth() {
		return _width * this.mScaleX;
	}
	
	@Override
	public float getHeight() {
		return _height * this.mScaleY;
	}
	
	public float getBaseWidth() {
		return _baseWidth;
	}
	
	public float getBaseHeight() {
		return _baseHeight;
	}
}
