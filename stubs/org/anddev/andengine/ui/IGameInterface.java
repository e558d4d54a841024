// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.ui;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;

public interface IGameInterface {

	public Engine onLoadEngine();

	public void onLoadResources();

	public void onUnloadResources();

	public Scene onLoadScene();

	public void onLoadComplete();

	public void onPauseGame();

	public void onResumeGame();
}
