// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.util;

import javax.microedition.khronos.opengles.GL10;

public class GLHelper {

	public static void disableCulling(final GL10 pGL) {
		pGL.glDisable(GL10.GL_CULL_FACE);
	}

	public static void disableTextures(final GL10 pGL) {
		pGL.glDisable(GL10.GL_TEXTURE_2D);
	}

	public static void disableTexCoordArray(final GL10 pGL) {
		pGL.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
