/*
 * Abstract base for a game scene object that holds its Scene, its map container and a flag
 * allowing monster generation. init runs the subclass hooks in a fixed order: create container,
 * load resources, then scene, container, camera, UI and completion, and release unloads the
 * resources. It also captures screenshots of the render surface through Screenshot.INSTANCE and
 * enables or disables the activity's screenshot button.
 */
package com.elravo.mmandroid.game;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.integration.screenshot.Screenshot;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.util.ScreenGrabber;

public abstract class BaseGameObject {
	protected BaseMapContainer mapContainer;
	protected Scene mScene;
	protected ScreenGrabber screenGrabber = new ScreenGrabber();
	
	
	/**
	 * Starts false, and this class never changes it.
	 */
	protected boolean inited = false;
	private boolean canGenMonsters = false;
	
	public Scene getScene() {return mScene;}
	public BaseMapContainer getMapContainer() {return mapContainer;}
	/**
	 * The hooks run in this fixed order, each once per call, so a later hook can rely on the
	 * earlier ones having run.
	 */
	public void init() {
		onCreateGameObjectContainer();
		onLoadGameObjectResources();
		
		onLoadGameObjectScene();
		onLoadGameObjectContainer();
		onLoadGameObjectCamera();
		onLoadGameObjectUI();
		onLoadGameObjectComplete();
	}
	public boolean isInited() {
		return inited;
	}
	public boolean isCanGenMonsters() {
		return canGenMonsters;
	}
	
	public void setCanGenMonsters(boolean canGenMonsters) {
		this.canGenMonsters = canGenMonsters;
	}
	
	public void release() {
		onUnloadGameObjectResources();
	}
	
	protected abstract void onCreateGameObjectContainer();
	protected abstract void onLoadGameObjectResources();
	protected abstract void onLoadGameObjectScene();
	protected abstract void onLoadGameObjectContainer();
	protected abstract void onLoadGameObjectCamera();
	protected abstract void onLoadGameObjectUI();
	protected abstract void onLoadGameObjectComplete();
	protected abstract void onUnloadGameObjectResources();
	protected abstract void onResume();
	
	public void makeScreenshot() {
		// Only clickability is turned off here, which stops repeated taps from starting a second
		// capture until setScreenshot restores the button.
		LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setClickable(false);
		int[] location = new int[2];
		// Passes the render surface's position on screen to Screenshot, since the grab covers only
		// that surface.
		GameObjectManager.get().getRenderSurface().getLocationOnScreen(location);
		Screenshot.INSTANCE.makePost(LiquidStorage.getActivity(), location);
		
		// Grabs the full width and height of the render surface and delivers the result to
		// Screenshot.INSTANCE as the callback.
		screenGrabber.grab(GameObjectManager.get().getRenderSurface().getWidth(), 
						    GameObjectManager.get().getRenderSurface().getHeight(), Screenshot.INSTANCE);		
	}
	/**
	 * Sets both enabled and clickable, so this also undoes the clickable change made by
	 * makeScreenshot.
	 */
	public void setScreenshot(boolean val) {
		LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setEnabled(val);
		LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setClickable(val);
	}
}
