// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** A direct float buffer in native byte order. */
public class FastFloatBuffer {

	public final FloatBuffer mFloatBuffer;

	public FastFloatBuffer(final int pCapacity) {
		this.mFloatBuffer = ByteBuffer.allocateDirect(pCapacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void position(final int pPosition) {
		this.mFloatBuffer.position(pPosition);
	}

	public void put(final float[] pValues) {
		this.mFloatBuffer.put(pValues);
	}

	public int capacity() {
		return this.mFloatBuffer.capacity();
	}
}
