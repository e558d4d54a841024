// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.buffer;

import org.anddev.andengine.opengl.util.FastFloatBuffer;

/**
 * Holds a float buffer and a needs-update flag only; unlike the engine's BufferObject it has no
 * hardware buffer id and no GL load or unload.
 */
public abstract class BufferObject {

	protected final FastFloatBuffer mFloatBuffer;
	protected final int mDrawType;
	private final boolean mManaged;
	private boolean mHardwareBufferNeedsUpdate = true;

	public BufferObject(final int pCapacity, final int pDrawType, final boolean pManaged) {
		this.mFloatBuffer = new FastFloatBuffer(pCapacity);
		this.mDrawType = pDrawType;
		this.mManaged = pManaged;
	}

	public FastFloatBuffer getFloatBuffer() {
		return this.mFloatBuffer;
	}

	public boolean isManaged() {
		return this.mManaged;
	}

	public void setHardwareBufferNeedsUpdate() {
		this.mHardwareBufferNeedsUpdate = true;
	}

	public boolean isHardwareBufferNeedsUpdate() {
		return this.mHardwareBufferNeedsUpdate;
	}
}
