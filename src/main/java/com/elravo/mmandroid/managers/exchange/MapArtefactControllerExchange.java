/*
 * Drives the exchange building on the map: its clip follows whether an exchange is active, and
 * tapping it opens the linked event window. The constructor registers the controller with
 * ExchangeManager, which calls updateClip after each server update of the exchange list.
 */
package com.elravo.mmandroid.managers.exchange;

import android.util.Log;

import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerRoomPortal;

import java.util.Collection;

public class MapArtefactControllerExchange extends MapArtefactControllerRoomPortal {
    public MapArtefactControllerExchange(MapArtefactData mapArtData) {
        super(mapArtData);
        ExchangeManager.get().setMapArtefactControllerExchange(this);
    }

    // level 1 is shown while an exchange is active, level 0 otherwise
    private MapArtefactData getExchangeMapArtefactData() {
        // Falls back to this object's own data when no entry with the same code has the wanted
        // objectLevel.
        MapArtefactData result = _mapArtData;
        Collection<MapArtefactData> levels = MapArtefactData.MapArtefactStorage.get().listByIndex(MapArtefactData.MapArtefactStorage.INDEX_LIST_MAP_OBJECT_CODE, _mapArtData.code);
        if (levels != null) {
            int level = 0;
            if (ExchangeManager.get().isExchangeActive()) {
                level = 1;
            }
            for (MapArtefactData data : levels) {
                if (data.objectLevel == level) {
                    result = data;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected String getClipName() {
        return getExchangeMapArtefactData().clipName;
    }

    @Override
    protected void onBuildClick() {
        // Taps are ignored while an exchange window is open. The flag is set only for events whose
        // code is "exchange", and ExchangeWindow.dismiss clears it.
        if (!ExchangeManager.get().dialogIsVisible) {
            int eventId = getExchangeMapArtefactData().event_id;
            Log.d("MapArtefactControllerDragon", "eventId=" + eventId);
            if (eventId > 0) {
                EventMessageData emd = EventMessageData.EventMessageStorage.get().getData(eventId);
                if (emd.code.equals("exchange")) {
                    ExchangeManager.get().dialogIsVisible = true;
                }
                openEventMessageWindow(eventId);
            }
        }
    }

    public void updateClip() {
        setClip(getClipName());
    }

}
