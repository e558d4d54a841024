/*
 * Outdoor-map variant of MapGameObject that keeps the parent's init sequence, fields, touch and
 * double-tap handling. It swaps in an OutdoorContainer, outdoor textures and camera bounds taken
 * from the container's boundMap. The UI step and showUI do nothing, and the completion step only
 * initialises outdoor content, so none of the parent's panels, listener registrations or image
 * loader setup run for this object. Where panels or the status controller are needed, reset
 * borrows them from GameObjectManager's map object.
 */
package com.elravo.mmandroid.game;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.OutdoorContainer;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.andengine.extension.GestureScene;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ContentGroupManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.integration.screenshot.Screenshot;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.managers.MapArtefactItemManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.TextureManagerMH;
import com.elravo.mmandroid.utils.CameraController;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;

public class OutdoorGameObject extends MapGameObject implements
		Scene.IOnSceneTouchListener{

	/**
	 * Same handling as the parent; this class does not register itself for these events.
	 */
	@Override
	public void onGameEvent(
			com.elravo.mmandroid.data.events.GameEvents.Events eventType) {
		if (eventType.equals(GameEvents.Events.UPDATE_USER_QUESTS)){
			MonsterStorage.putMonstersOnMap(false);
		}else if (eventType.equals(GameEvents.Events.UPDATE_LEVEL)){
			MonsterStorage.putMonstersOnMap(false);
		}
	}
	
	@Override
	protected void onLoadGameObjectContainer() {
		// screenGrabber is attached here because the parent's completion step, which normally
		// attaches it, is overridden. RoomButton parameters are not parsed on this path.
		mapContainer.init(mScene);
		mScene.attachChild(screenGrabber);
	}
	@Override
	protected void onCreateGameObjectContainer() {
		// Must run before resources and scene, which both read mapContainer.
		mapContainer= new OutdoorContainer();
	}
	
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		if (!TutorialManager.getInstance().inTutorial()) zoomScrollManager.processScrollAndZoom(pSceneTouchEvent);
		return true;
	}
	
	@Override
	public void onLoadGameObjectScene() {
		// Mirrors the parent's scene setup but uses the outdoor artefact manager instance and ends
		// with a smooth recentre. During init that recentre runs before onLoadGameObjectCamera
		// sets this map's bounds.
		mScene=new GestureScene(LiquidStorage.getCurrentActivity(),GameObjectManager.get().getRenderSurface());
		ContentGroupManager.init();
		
		mScene.setTouchAreaBindingEnabled(true);
		mScene.setOnAreaTouchTraversalFrontToBack();
		mScene.setOnSceneTouchListener(this);
		mScene.setOnDoubleTapListener(onDoubleTapListener);
		GameObjectManager.get().getEngine().onLoadComplete(mScene);
		
		BonusManager.init();
		MapDropItemManager.get().init(mScene);
		MapArtefactItemManager.getInstanceOutdoor().init(mScene, mapContainer.getLayerArtItems(),mapContainer.getLayerArtItemsGround());
		MapActivity.centerCameraSmooth();
	}
	
	
	@Override
	protected void onLoadGameObjectCamera() {
		 // Bounds come from the container's boundMap field instead of getBounds.
		 mapX=mapContainer.boundMap.getX();
	     mapY=mapContainer.boundMap.getY();
	      
	     mapWidth=mapContainer.boundMap.getWidth();
	     mapHeight=mapContainer.boundMap.getHeight();
	      
	    GameObjectManager.get().getCamera().setBounds(mapX, mapWidth, mapY, mapHeight);
	    GameObjectManager.get().getCamera().setBoundsEnabled(true);
	      
	    cameraWidth=LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_house_width_max);
	    cameraHeight=LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_house_height_max);
	    CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 0);
	    // Zoom is reset to 1 directly before the zoom manager is rebound to the camera.
	    GameObjectManager.get().getCamera().setZoomFactorDirect(1f);
	    zoomScrollManager.init(GameObjectManager.get().getCamera());
	}
	@Override
	protected void onLoadGameObjectUI() {
		
	}
	
	@Override
	public void onLoadGameObjectComplete() {
		// Replaces the parent's whole completion step with outdoor content setup.
		ContentManager.initOutdoorMap();
	}
	@Override
	public void onLoadGameObjectResources() {
		mapContainer.loadResources(GameObjectManager.get().getCamera());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getOutdoorBackground());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getOutdoorMapTileTexture());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getOutdoorMapTextTexture());
		SoundManager.init(GameObjectManager.get().getEngine());
	}
	@Override
	public void onUnloadGameObjectResources() {
		// Unloads exactly the three outdoor textures loaded by onLoadGameObjectResources.
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getOutdoorBackground());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getOutdoorMapTileTexture());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getOutdoorMapTextTexture());
	}
	
	/**
	 * showUI here does nothing, so panel visibility and the screenshot button listener come from
	 * GameObjectManager's map object. The state is set to ON_OUTDOOR_MAP.
	 */
	public void reset() {
		GameObjectManager.get().getEngine().onLoadComplete(mScene);
		mScene.setVisible(true);
		GameObjectManager.get().getMapObject().showUI(true);
		LiquidStorage.currentState=LiquidStorage.STATES.ON_OUTDOOR_MAP;
		
		CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 0);
		GameObjectManager.get().getCamera().setWidth(cameraWidth);
		GameObjectManager.get().getCamera().setHeight(cameraHeight);
		GameObjectManager.get().getCamera().setBounds(mapX, mapWidth, mapY, mapHeight);
		LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setOnClickListener(GameObjectManager.get().getMapObject().status);
		MapDropItemManager.get().init(mScene);
	}
	
	@Override
	protected void onResume() {
		GameObjectManager.get().getEngine().setScene(mScene);
		mScene.setVisible(true);
		// The centre uses bounds cached by the previous onLoadGameObjectCamera, which is rerun
		// only afterwards. For example, mapX 0 with mapWidth 2000 gives x = (0+2000)*0.5 = 1000.
		MapActivity.mCamera.setCenterDirect((mapX+mapWidth)*0.5f, (mapY+mapHeight)*0.5f);
		onLoadGameObjectCamera();
		GameObjectManager.get().getCamera().setZoomFactor(1f);
		Screenshot.INSTANCE.clearListeners();
		Screenshot.INSTANCE.addListener(this);
		// Monsters are re-placed on every resume, not only on quest or level events.
		MonsterStorage.putMonstersOnMap(false);
	}
	
	@Override
	public void showUI(boolean visible){
		
	}
}
