/*
 * Sets up the magnifier artefact only while the inventory holds none of item 5530, taking the next
 * artefact to build on the player's own map and null data elsewhere.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;

public class MapArtefactConrtollerMagnifier extends MapArtefactControllerRoomPortal {
    public MapArtefactConrtollerMagnifier(MapArtefactData mapArtData) {
        super(mapArtData);
    }

    @Override
    protected void init(MapArtefactData mapArtData) {
        // With a non-zero count setState does not run and no item is created.
        if(InventoryStorage.getItemCnt(5530) == 0) {
            if (LiquidStorage.isOnMap()) {
                _mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code);
            } else {
                _mapArtData = null;
            }

            setState();
        }
    }
}
