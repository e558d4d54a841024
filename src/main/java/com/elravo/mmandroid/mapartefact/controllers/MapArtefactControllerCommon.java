/*
 * Generic controller. On the player's own map only a record at the map's current level is set up,
 * and it gets a click listener. A click opens the build window for the next level, or a message
 * box when no next level exists.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.MapArtefactItem;

import java.util.HashMap;

public class MapArtefactControllerCommon extends MapArtefactControllerBase {

    public MapArtefactControllerCommon(MapArtefactData mapArtData) {
        super(mapArtData);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected void setStateForMainMap() throws Exception {

        // A level mismatch throws; setState catches the exception, so the item gets no listener
        // and no visibility change.
        if (_mapArtData.objectLevel != MapArtefactData.MapArtefactStorage.getLevelArtefactMap(_mapArtData.code))
            throw new Exception("MapArtefactControllerCommon|setStateForMainMap. Данный объект уже создан на карте и большего уровня, чем текущий, Err:1. Код объекта = " + _mapArtData.code);

        resetMouseState();

        if (_mapArtData.isEnabled()) {
            setBuildingState();
        } else {
            setNotBuildingState();
        }
    }

    private void resetMouseState() {
        _art.setClickable(true);
        // The listener returns false after handling each click.
        _art.setOnClickListener(new MapArtefactItem.OnMapArtefactClickListener() {

            @Override
            public boolean onMapArtefactClick() {
                onMapArt();

                return false;
            }
        });
    }

    /**
     * Looks up the level after the map's current one, for example 2 gives level 3. If this record
     * is enabled and level 3 exists, the build window opens for level 3; if it is enabled with no
     * level 3, a message box opens; if it is not enabled, the build window opens for this record.
     */
    protected void onMapArt() {
        MapArtefactData nextLevelMapArtefact = MapArtefactData.MapArtefactStorage.getMapArtefact(_mapArtData.code, MapArtefactData.MapArtefactStorage.getLevelArtefactMap(_mapArtData.code) + 1);

        if (_mapArtData.isEnabled()) {
            if (nextLevelMapArtefact != null) {
                openCreateArtefact(nextLevelMapArtefact);
            } else {
                HashMap<String, Object> mapArtefactHashMap = new HashMap<String, Object>();
                mapArtefactHashMap.put("title", "Окно инфы");
                mapArtefactHashMap.put("message", "здесь будет окно инфы (XmasTreeWindow)");

                DialogManager.getInstance().showDialog(DialogManager.DIALOG_MESSAGE_BOX, mapArtefactHashMap, DialogManager.ShowPolicy.OVER, false);
            }
        } else {
            openCreateArtefact(_mapArtData);
        }
    }

    /**
     * Unlike the base class, this override does not hide the item.
     */
    @Override
    protected void setNotBuildingState() {
        if (_art.isVisible()) {
        }
    }

    /**
     * Shows the gifts dialog with the TRYSHOW policy.
     */
    protected void onGiftsClick() {
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_GIFTS, null, DialogManager.ShowPolicy.TRYSHOW, false);
    }

}
