/*
 * Runs the tent artefact. On the player's own map, init always takes the next artefact to build
 * for the code, and on other maps it takes null. A build click opens a window for the linked
 * event: the stamina window for an event with code "fair", and the generic action window for any
 * other event. When no event is linked it opens the fair dialog, but only while the fair is open.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.EventTentNeedStaminaWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.FairManager;

public class MapArtefactConrtollerTent extends MapArtefactControllerRoomPortal {

    public MapArtefactConrtollerTent(MapArtefactData mapArtData) {
        super(mapArtData);
    }

    @Override
    protected void init(MapArtefactData mapArtData) {
        if (LiquidStorage.isOnMap()) {
            _mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code);
        } else {
            _mapArtData = null;
        }

        setState();
    }

    @Override
    protected void onBuildClick() {
        if (_mapArtData.event_id != 0) {
            // The event is looked up by the artefact's event_id in the shared event storage.
            EventMessageData event = EventMessageData.EventMessageStorage.get().getData(_mapArtData.event_id);
            if(event.code.equals("fair")) {
                EventTentNeedStaminaWindow dialog = new EventTentNeedStaminaWindow(LiquidStorage.getMapActivity(), _mapArtData, event);
                DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }else{
                EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getMapActivity(), event);
            }
        } else {
            // With no linked event and the fair closed, the click does nothing.
            if(FairManager.get().isFairOpen()) {
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_FAIR, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
        }
    }

    /**
     * Steps the completed level forward and wraps it to 0 on reaching upgradeCnt, for example with
     * upgradeCnt 3: 0, 1, 2, 0. An artefact with no completed entry is created through its create
     * command instead. The controllers for the code are then cleared and all controllers are
     * refreshed by level.
     */
    private void nextLevel() {
        MapArtefactInfo mapArtefactInfo = MapArtefactData.MapArtefactStorage.completeMapArts.get(_mapArtData.code);
        if (mapArtefactInfo != null) {
            mapArtefactInfo.objectLevel++;
            if (mapArtefactInfo.objectLevel == mapArtefactInfo.upgradeCnt) {
                mapArtefactInfo.objectLevel = 0;
            }
            MapArtefactData.MapArtefactStorage.completeMapArts.put(_mapArtData.code, mapArtefactInfo);
        } else {
            _mapArtData.doMapObjectCreateCommand(null);
        }
        MapArtefactData.MapArtefactStorage.cleanControllersByCode(_mapArtData);
        MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
    }

}
