/*
 * Room-portal controller whose build click shows the boss wall window while the tutorial status is
 * -1, and otherwise opens any linked event message.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.bosswall.BossWallPost;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;

public class MapArtefactControllerBossWall extends MapArtefactControllerRoomPortal {

    public MapArtefactControllerBossWall(MapArtefactData mapArtData) {
        super(mapArtData);
    }

    @Override
    protected void onBuildClick() {
        // A linked event is checked only when the wall window is not shown.
        if (LiquidStorage.getTutorBossWallStatus() == -1) {
            BossWallPost.get().showWallWindow();
        } else if (_mapArtData.event_id != 0) {
            openEventMessageWindow(_mapArtData.event_id);
        }
    }

}
