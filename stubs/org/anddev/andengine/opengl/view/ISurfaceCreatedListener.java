// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.view;

public interface ISurfaceCreatedListener {
	public void onSurfaceCreated();
}
