/*
 * Runs the elevator artefact as a room-portal controller. It sets up the artefact only while the
 * ElevatorShared charge count is not 10. On a build click it opens the energy window, or the
 * linked event message when an event is set.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.components.EventElevatorNeedEnergyWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.DialogManager;

public class MapArtefactConrtollerElevator extends MapArtefactControllerRoomPortal {

    private EventElevatorNeedEnergyWindow.ElevatorShared shared;

    public MapArtefactConrtollerElevator(MapArtefactData mapArtData) {
        super(mapArtData);
    }

    @Override
    protected void init(MapArtefactData mapArtData) {
        // The charge state is read through the map activity before the check.
        shared = new EventElevatorNeedEnergyWindow.ElevatorShared(LiquidStorage.getMapActivity());

        // At a count of exactly 10 setState is skipped, so no map item is created.
        if (!(shared.getChargeCount() == 10)) {
            if (LiquidStorage.isOnMap()) {
                _mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code);
            } else {
                _mapArtData = null;
            }

            setState();
        }
    }

    @Override
    protected void onBuildClick() {
        // An event_id of 0 means that no event is linked to this artefact.
        if (_mapArtData.event_id == 0) {

            final EventElevatorNeedEnergyWindow dialog = new EventElevatorNeedEnergyWindow(LiquidStorage.getMapActivity(), _mapArtData);
            DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());

        } else {
            openEventMessageWindow(_mapArtData.event_id);
        }
    }

}
