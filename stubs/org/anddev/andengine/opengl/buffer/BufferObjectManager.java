// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.buffer;

import java.util.ArrayList;

public class BufferObjectManager {

	private static final BufferObjectManager INSTANCE = new BufferObjectManager();

	private final ArrayList<BufferObject> mBufferObjectsManaged = new ArrayList<BufferObject>();

	public static BufferObjectManager getActiveInstance() {
		return INSTANCE;
	}

	/**
	 * Only lists the buffer; the engine's manager also queues it for GL upload.
	 */
	public synchronized void loadBufferObject(final BufferObject pBufferObject) {
		if(pBufferObject != null && !this.mBufferObjectsManaged.contains(pBufferObject)) {
			this.mBufferObjectsManaged.add(pBufferObject);
		}
	}

	public synchronized void unloadBufferObject(final BufferObject pBufferObject) {
		this.mBufferObjectsManaged.remove(pBufferObject);
	}
}
