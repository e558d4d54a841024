/*
 * Pairs one MapArtefactData record with the MapArtefactItem drawn for it on the map. The
 * constructor records the data id and then calls the overridable init, which subclasses replace to
 * choose which record to show. setState builds the item and branches on whether the player is on
 * their own map, catching and printing any exception. Finder methods let callers pick out
 * controllers by code, level or blocked flag. The static blockTouch flag is shared by every
 * controller and is set for four seconds.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import android.app.Dialog;

import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.components.NewXmasTreeNeedsWindows;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.MapArtefactItem;

import java.util.HashMap;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

public class MapArtefactControllerBase {
    /**
     * Static, so one flag covers every controller at once.
     */
    protected static boolean blockTouch = false;

    protected MapArtefactData _mapArtData = null;

    /**
     * Keeps the id of the record passed in, even when init later replaces _mapArtData with a
     * different record.
     */
    private int mapArtefactDataId = 0;
    protected MapArtefactItem _art = null;
    public MapArtefactControllerBase(MapArtefactData mapArtData) {
        this.mapArtefactDataId = mapArtData.id;
        // init runs inside the superclass constructor, before subclass field initializers; a
        // subclass field assigned in init must have no initializer of its own, or it will be
        // overwritten afterwards.
        init(mapArtData);
    }

    protected void init(MapArtefactData mapArtData) {
        _mapArtData = mapArtData;
        setState();
    }

    public int getMapArtefactDataId() {
        return mapArtefactDataId;
    }

    /**
     * Needs a live _art, so it cannot be called after release.
     */
    public void setClip(String clip){
        _art.changeClip(clip);
    }


    /**
     * An exception in any step skips the steps after it; the item made by setStateForAll then
     * stays without the main-map or other-map setup.
     */
    protected void setState() {
        try {
            setStateForAll();
            if (LiquidStorage.isOnMap()) {
                setStateForMainMap();
            } else {
                setStateForOtherMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setStateForMainMap() throws Exception {

    }

    protected void setStateForOtherMap() {
    }

    protected boolean buildOnOtherPlayerMap() {
        return false;
    }

    /**
     * Creates the item with the clip name chosen by getClipName.
     */
    protected void setStateForAll() throws Exception {
        _art = new MapArtefactItem(_mapArtData, getClipName());

        if (_art == null)
            throw new Exception("MapArtefactControllerBase|setState. Данный объект на карте создан небудет - для него нет графики, Err:0. Код объекта = " + _mapArtData.code);
    }

    /**
     * Uses the boss clip only when bossId > 0 and the completed level equals this record's level.
     * For a club, a different boss from getDance switches the clip to bossClipNameForClub.
     * Otherwise clipName is used, or the code when clipName is empty. Example: bossId 7, completed
     * level 2, record level 2 gives bossClipName; completed level 1 gives clipName.
     */
    protected String getClipName() {
        MapArtefactInfo mapArtefactInfo = MapArtefactData.MapArtefactStorage.completeMapArts.get(_mapArtData.code);
        String clipName;
        if (_mapArtData.bossId > 0 && mapArtefactInfo != null && mapArtefactInfo.objectLevel == _mapArtData.objectLevel) {
            if (_mapArtData.isClub()) {
                int tBossId = BossUtils.getDance(_mapArtData.code, _mapArtData.bossId);
                clipName = tBossId == _mapArtData.bossId ? _mapArtData.bossClipName : MapArtefactData.MapArtefactStorage.bossClipNameForClub.get(tBossId);
            } else {
                clipName = _mapArtData.bossClipName;
            }
        } else {
            clipName = _mapArtData.clipName.length() > 0 ? _mapArtData.clipName : _mapArtData.code;
        }

        return clipName;
    }

    protected void setBuildingState() {
        _art.setVisible(true);
    }

    protected void setNotBuildingState() {
        _art.setVisible(false);
    }

    /**
     * Does nothing once release has cleared _art.
     */
    public void show(final boolean isShow) {
        if (_art != null) {
            _art.setVisible(isShow);
        }
    }

    /**
     * Detaches the click handling and removes the item from the scene; afterwards _art is null, so
     * every finder returns false.
     */
    public void release() {
        if (_art != null) {
            _art.setVisible(false);
            _art.setOnClickListener(null);
            _art.setClickable(false);
            _art.removeMapArtefactItemFromScene();
            _art = null;
        }
    }

    /**
     * The window gets the record under "map_artefact_data" and is shown with the OVER policy.
     */
    protected void openCreateArtefact(final MapArtefactData mapArtefact) {
        HashMap<String, Object> map_artefact_data = new HashMap<>();
        map_artefact_data.put("map_artefact_data", mapArtefact);
        Dialog d = new NewXmasTreeNeedsWindows(LiquidStorage.getCurrentActivity(), map_artefact_data);

        DialogManager.getInstance().showDialog(d, DialogManager.ShowPolicy.OVER, false);
    }


    public MapArtefactData getMapArtefactData() {
        return _mapArtData;
    }

    /**
     * Matches only while the item exists, so released controllers are skipped.
     */
    public boolean finder(String code) {
        return _mapArtData != null && _mapArtData.code.equals(code) && _art != null ? true : false;
    }

    public boolean finder(String code, int level) {
        return _mapArtData != null && _mapArtData.code.equals(code) && _mapArtData.objectLevel == level && _art != null ? true : false;
    }

    /**
     * Unlike finder, this check does not require a live item.
     */
    public boolean finderBlocked(String code) {
        return _mapArtData != null && _mapArtData.code.equals(code) && _mapArtData.blockContentGroup ? true : false;
    }

    public boolean finderBlocked() {
        return _mapArtData != null && _mapArtData.blockContentGroup ? true : false;
    }

    /**
     * Registers a 4-second engine timer that clears the flag; calling again before it fires adds a
     * second timer, and the first one to fire clears the flag.
     */
    public static void setBlockTouch() {
        blockTouch = true;
        LiquidStorage.getActivity().getEngine().registerUpdateHandler(new TimerHandler(4, new ITimerCallback() {
            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {
                blockTouch = false;
            }
        }));
    }
}
