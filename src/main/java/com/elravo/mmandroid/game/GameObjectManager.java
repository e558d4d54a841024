/*
 * Process-wide holder of the engine, its SmoothCamera and render surface, and the stage, outdoor,
 * cellar and room game objects, which are set through setters. Moving between floors goes through
 * goToMapStage, goToMapOutdoor and goToMapCellar. Each returns early when in a room or already on
 * that map. Otherwise it sets LiquidStorage.currentState and the floor number, inits the target
 * object and refreshes the stage map object's status UI. getCurrentMap and the other getters
 * depend on init and the setters having run first.
 */
package com.elravo.mmandroid.game;

import android.util.Log;
import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.andengine.extension.RenderSurfaceViewParticles;
import com.elravo.mmandroid.commands.BaseCommandNew;
import com.elravo.mmandroid.commands.results.QuestCommandResult;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.imp.ImpManager;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.SmoothCamera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.view.RenderSurfaceView;


public final class GameObjectManager {

    private RenderSurfaceViewParticles mRenderSurfaceView;

    private SmoothCamera mCamera;

    private Engine mEngine;
    private MapGameObject mapObj;
    private OutdoorGameObject outdoorGameObject;
    private CellarGameObject cellarGameObject;
    public boolean needUpdateMapArtefacts = false;
    public boolean firstStageMapObjectsWasUpdated = false;

    private RoomGameObject roomObj;

    /**
     * volatile lets the double-checked locking in get() publish a fully built instance to other
     * threads.
     */
    private static volatile GameObjectManager instance;

    public static GameObjectManager get() {
        if (instance == null) {
            synchronized (GameObjectManager.class) {
                if (instance == null) {
                    instance = new GameObjectManager();
                }
            }
        }
        return instance;
    }

    public void init(final Engine pEngine, RenderSurfaceView renderSurfaceView) {
        mEngine = pEngine;
        // The casts require the engine's camera to be a SmoothCamera and the surface to be a
        // RenderSurfaceViewParticles, or a ClassCastException is thrown.
        mCamera = (SmoothCamera) mEngine.getCamera();
        mRenderSurfaceView = (RenderSurfaceViewParticles) renderSurfaceView;
        // Each call to init starts the storage update timer.
        StorageManager.startUpdateTimer();
    }

    public Engine getEngine() {
        return mEngine;
    }

    public SmoothCamera getCamera() {
        return mCamera;
    }

    public RenderSurfaceViewParticles getRenderSurface() {
        return mRenderSurfaceView;
    }

    public BaseGameObject getCurrentMap() {
        // Checks outdoor first, then cellar. Any other state, including a room, returns the stage
        // map object.
        return LiquidStorage.isOnOutdoorMap() ? outdoorGameObject : LiquidStorage.isOnCellarMap() ? cellarGameObject : mapObj;
    }

    public Entity getCurrentDropLayer() {
        return get().getCurrentMap().getMapContainer().getLayerDrop();
    }

    public Entity getCurrentCrystalsLayer() {
        return get().getCurrentMap().getMapContainer().getLayerCrystals();
    }

    public void goToMapStage() {
        // Does nothing while in a room or already on the stage map.
        if (LiquidStorage.isOnRoom() || (LiquidStorage.currentState == LiquidStorage.STATES.ON_MAP)) {
            return;
        }
        LiquidStorage.currentState = LiquidStorage.STATES.ON_MAP;
        // Floor numbers used by these transitions are stage 1, outdoor 2 and cellar 3.
        LiquidStorage.setLastFloor(1);

        mapObj.init();

        get().getMapObject().status.updateUI();

        ImpManager.get().addImpToMap();
        // The artefact refresh and amulet event run only on the first stage transition, because
        // the flag is never set back to false here.
        if (!firstStageMapObjectsWasUpdated) {
            firstStageMapObjectsWasUpdated = true;
            MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
        }
    }

    public void goToMapOutdoor() {
        if (LiquidStorage.isOnRoom() || LiquidStorage.isOnOutdoorMap()) {
            return;
        }
        LiquidStorage.currentState = LiquidStorage.STATES.ON_OUTDOOR_MAP;
        LiquidStorage.setLastFloor(2);

        outdoorGameObject.init();

        get().getMapObject().status.updateUI();
    }

    public void goToMapCellar() {
        if (LiquidStorage.isOnRoom() || LiquidStorage.isOnCellarMap()) {
            return;
        }
        LiquidStorage.currentState = LiquidStorage.STATES.ON_CELLAR_MAP;
        LiquidStorage.setLastFloor(3);

        Log.d("tutor", "LiquidStorage.getTutorCellarStatus()=" + LiquidStorage.getTutorCellarStatus());
        // Any tutorial status other than -1 resets the tutorial and switches to the cellar
        // tutorial.
        if (LiquidStorage.getTutorCellarStatus() != -1) {
            TutorialManager.setNullTutorial();
            TutorialManager.setCellarTutorial();
            // When that tutorial is active, the starting quests are checked and passed through
            // BaseCommandNew.success as a new quest result.
            if (TutorialManager.getInstance().inTutorial()) {
                QuestCommandResult result = new QuestCommandResult();
                result.new_quests = Quest.check_quest_start();
                for (UserQuestData q : result.new_quests) {
                    Log.d("new_quests", "questId= " + q.questId);
                }
                BaseCommandNew.success(result);
            }
            // The tutorial overlay starts only if the cellar object can generate monsters. The
            // activity is registered as a listener before the first step event is dispatched.
            if (get().getCellarGameObject().isCanGenMonsters() && TutorialManager.getInstance().inTutorial()) {
                TutorialManager.getInstance().init((ViewGroup) LiquidStorage.getActivity().findViewById(R.id.root));
                GameEvents.addListener(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getActivity());
                GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP);
            }
        }
        // The cellar is initialised after the tutorial setup above.
        cellarGameObject.init();

        get().getMapObject().status.updateUI();
        // The activity is added as a listener before the dispatch so it receives this amulet
        // update.
        GameEvents.addListener(GameEvents.Events.UPDATE_AMULETS_LIST, LiquidStorage.getActivity());
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);

        ImpManager.get().addImpToMap();

    }

    /**
     * Toggles between maps: from the stage map it goes outdoor, and from any other non-room state,
     * cellar included, it goes back to the stage map.
     */
    public void changeMapObject() {
        if (LiquidStorage.isOnRoom())
            return;
        if (LiquidStorage.currentState == LiquidStorage.STATES.ON_MAP) {
            goToMapOutdoor();
        } else {
            goToMapStage();
        }
    }

    public void setMapObject(MapGameObject mapGameObj) {
        mapObj = mapGameObj;
    }

    public final MapGameObject getMapObject() {
        return mapObj;
    }

    /**
     * Unlike getCurrentMap, this returns the stage map object when outdoors.
     */
    public final MapGameObject getCurrentGameObject() {

        return LiquidStorage.isOnCellarMap() ? get().getCellarGameObject() : get().getMapObject();
    }

    public void initMapObject() {
        mapObj.init();
    }

    public void setOutdoorGameObject(OutdoorGameObject outdoorGameObject) {
        this.outdoorGameObject = outdoorGameObject;
    }

    public OutdoorGameObject getOutdoorGameObject() {
        return outdoorGameObject;
    }

    public void setCellarGameObject(CellarGameObject cellarGameObject) {
        this.cellarGameObject = cellarGameObject;
    }

    public CellarGameObject getCellarGameObject() {

        return cellarGameObject;
    }

    public void setRoomGameObj(RoomGameObject roomGameObj) {
        roomObj = roomGameObj;
    }

    public RoomGameObject getRoomGameObj() {
        return roomObj;
    }

    /**
     * Requires setRoomGameObj to have been called.
     */
    public Scene getRoomScene() {
        return roomObj.getScene();
    }

    public void initRoomObject() {
        roomObj.init();
    }

    /**
     * Always returns the stage map's bounds, whichever floor is current.
     */
    public Rectangle getMapBounds() {
        return get().getMapObject().getMapContainer().getBounds();
    }
}
