/*
 * Vertex buffer that holds a polygon's flat x,y float array and is refilled whole on each update.
 */
package com.elravo.mmandroid.components.roomui.room_image;

import org.anddev.andengine.opengl.util.FastFloatBuffer;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public class PolygonVertexBuffer extends VertexBuffer {
	
	public PolygonVertexBuffer(int pVerticesCount, int pDrawType) {
		// Capacity is eight times the given count; Polygon passes the float count, so 8 floats
		// give 64.
		super(2 * pVerticesCount * 4, pDrawType, true);
	}
	
	public void update(float[] pVertices) {
		final FastFloatBuffer buffer = this.getFloatBuffer();
		buffer.position(0);
		buffer.put(pVertices);
		buffer.position(0);

		// Marks the GPU copy as out of date so the new data is uploaded.
		super.setHardwareBufferNeedsUpdate();
	}
}
