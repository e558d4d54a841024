/*
 * Runs the cellar map as a MapGameObject. It creates a CellarContainer, builds a gesture scene
 * that routes touches and double taps to this object, bounds the camera by the container's
 * boundMap, and places monsters again on quest and level events. onLoadGameObjectCamera reads
 * boundMap, so the container must have set it by then. onResume and reset reapply the scene, the
 * camera values and the listeners when the cellar is shown again.
 */
package com.elravo.mmandroid.game;

import com.elravo.mmandroid.CellarContainer;
import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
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
import com.elravo.mmandroid.utils.CameraController;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;

public class CellarGameObject extends MapGameObject implements Scene.IOnSceneTouchListener {


    @Override
    protected void onLoadGameObjectContainer() {
        // The container is given mScene, so the scene must already exist. screenGrabber is
        // attached after the container's content, which puts it last among the scene's children.
        mapContainer.init(mScene);
        mScene.attachChild(screenGrabber);
    }

    @Override
    protected void onCreateGameObjectContainer() {
        mapContainer = new CellarContainer();
    }

    @Override
    public boolean onSceneTouchEvent(final Scene scene, final TouchEvent pSceneTouchEvent) {
        // While a tutorial is running, scrolling and zooming are ignored. The method returns true
        // in both cases, so the event counts as handled.
        if (!TutorialManager.getInstance().inTutorial()) {
            zoomScrollManager.processScrollAndZoom(pSceneTouchEvent);
        }
        return true;
    }

    @Override
    public void onLoadGameObjectScene() {
        // The scene also needs the render surface, so GameObjectManager.init must have been
        // called.
        mScene = new GestureScene(LiquidStorage.getCurrentActivity(), GameObjectManager.get().getRenderSurface());
        ContentGroupManager.init();

        mScene.setTouchAreaBindingEnabled(true);
        // The topmost touch area receives a touch before the areas beneath it.
        mScene.setOnAreaTouchTraversalFrontToBack();
        mScene.setOnSceneTouchListener(this);
        mScene.setOnDoubleTapListener(onDoubleTapListener);
        GameObjectManager.get().getEngine().onLoadComplete(mScene);

        BonusManager.init();

        MapDropItemManager.get().init(mScene);

        // These managers draw into the container's art layers, so the container must already
        // exist.
        MapArtefactItemManager.getInstanceCellar()
                .init(mScene, mapContainer.getLayerArtItems(), mapContainer.getLayerArtItemsGround());
        MapActivity.centerCameraSmooth();
    }

    @Override
    protected void onLoadGameObjectCamera() {
        // Bounds are copied into fields that onResume and reset reuse without reading boundMap
        // again.
        mapX = mapContainer.boundMap.getX();
        mapY = mapContainer.boundMap.getY();
        mapWidth = mapContainer.boundMap.getWidth();
        mapHeight = mapContainer.boundMap.getHeight();

        GameObjectManager.get().getCamera().setBounds(mapX, mapWidth, mapY, mapHeight);
        GameObjectManager.get().getCamera().setBoundsEnabled(true);
        // The maximum camera size comes from resource dimensions, and reset restores it from these
        // fields.
        cameraWidth = LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_house_width_max);
        cameraHeight = LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_house_height_max);
        CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 0);
        GameObjectManager.get().getCamera().setZoomFactorDirect(1);
        zoomScrollManager.init(GameObjectManager.get().getCamera());

    }

    @Override
    protected void onResume() {
        GameObjectManager.get().getEngine().setScene(mScene);
        mScene.setVisible(true);
        // Centres on the midpoint of (mapX, mapX+mapWidth) and (mapY, mapY+mapHeight). For
        // example, mapX 0 and mapWidth 2000 give x = 1000.
        MapActivity.mCamera.setCenterDirect((mapX + mapWidth) * 0.5f, (mapY + mapHeight) * 0.5f);
        onLoadGameObjectCamera();
        GameObjectManager.get().getCamera().setZoomFactor(1);
        // Clearing first makes this object the only screenshot listener.
        Screenshot.INSTANCE.clearListeners();
        Screenshot.INSTANCE.addListener(this);
    }

    @Override
    public void onLoadGameObjectUI() {
        // onGameEvent below handles this event by placing monsters on the map.
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
    }

    @Override
    public void onGameEvent(final GameEvents.Events eventType) {
        // Both events lead to the same call with false. Any other event is ignored.
        if (eventType.equals(GameEvents.Events.UPDATE_USER_QUESTS)) {
            MonsterStorage.putMonstersOnMap(false);
        } else if (eventType.equals(GameEvents.Events.UPDATE_LEVEL)) {
            MonsterStorage.putMonstersOnMap(false);
        }
    }

    @Override
    public void onLoadGameObjectComplete() {
        ContentManager.initCellarMap();
        friendWalkerManager.updateFriends();

    }

    @Override
    public void onLoadGameObjectResources() {
        mapContainer.loadResources(GameObjectManager.get().getCamera());
        SoundManager.init(GameObjectManager.get().getEngine());
    }

    @Override
    public void onUnloadGameObjectResources() {
        // Releases every sheet the container loaded and empties its cache.
        mapContainer.unloadTextures();
    }

    @Override
    public void reset() {
        // Registers the scene with the engine again and restores the camera size and bounds saved
        // in onLoadGameObjectCamera. Map state is set to the cellar.
        GameObjectManager.get().getEngine().onLoadComplete(mScene);
        mScene.setVisible(true);
        GameObjectManager.get().getMapObject().showUI(true);
        LiquidStorage.currentState = LiquidStorage.STATES.ON_CELLAR_MAP;
        CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 0);
        GameObjectManager.get().getCamera().setWidth(cameraWidth);
        GameObjectManager.get().getCamera().setHeight(cameraHeight);
        GameObjectManager.get().getCamera().setBounds(mapX, mapWidth, mapY, mapHeight);
        // The screenshot button is given the stage map object's status as its click handler, not
        // one owned by the cellar.
        LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setOnClickListener(GameObjectManager.get().getMapObject().status);
        MapDropItemManager.get().init(mScene);
        friendWalkerManager.updateFriends();
    }

    /**
     * Left empty, so showing or hiding UI has no effect on the cellar.
     */
    @Override
    public void showUI(boolean show) {

    }


}
