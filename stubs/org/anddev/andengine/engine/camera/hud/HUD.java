// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine.camera.hud;

import org.anddev.andengine.entity.scene.Scene;

/** A scene drawn over the camera's view; its coordinates are the camera's, unzoomed. */
public class HUD extends Scene {
}
