/*
 * Ties a crypt artefact to boss battles. On the player's own map it keeps the given record when
 * that record has a boss or a room, and otherwise takes the next one to build. It then resolves
 * the boss, using getDance for clubs, and creates the BossBattleHandler. On other maps no handler
 * is made. Clicks first ask the handler about existing bosses; the failure path falls back to the
 * battle or the event window.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import android.os.Handler;
import android.os.Looper;

import com.elravo.mmandroid.bosses.BossBattleHandler;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.UserBossInviteData;
import com.elravo.mmandroid.wall.NetActionCallback;

public class MapArtefactControllerCrypt extends MapArtefactControllerRoomPortal {

    protected BossBattleHandler bossHandler;
    protected BossData bossData;

    public MapArtefactControllerCrypt(MapArtefactData mapArtData) {
        super(mapArtData);
    }

    @Override
    protected void init(MapArtefactData mapArtData) {
        if (LiquidStorage.isOnMap()) {
            // For example, bossId 0 and room_id 0 take the next record to build for the code.
            _mapArtData = (mapArtData.bossId > 0 || mapArtData.room_id > 0 ? mapArtData : MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code));

            int tbossId = _mapArtData.bossId;
            if (_mapArtData.isClub()) {
                tbossId = BossUtils.getDance(_mapArtData.code, tbossId);
            }
            bossData = BossData.BossStorage.get().getData(tbossId);

            bossHandler = new BossBattleHandler(_mapArtData, bossData);
        } else {
            _mapArtData = mapArtData;
        }

        setState();
    }

    @Override
    protected void onBuildClick() {
        // Clicks are dropped while setBlockTouch's four-second window is active.
        if (blockTouch == false) {
            onBuildClick(null);
        }
    }

    /**
     * The completed-level entry is read once, before the callback is created, and the callback
     * reuses it.
     */
    private void onBuildClick(final UserBossInviteData invite) {
        final MapArtefactInfo info = MapArtefactData.MapArtefactStorage.completeMapArts.get(_mapArtData.code);

        NetActionCallback action = new NetActionCallback() {
            @Override
            public void onSuccess() {
                //действие удалось, просто ждем взаимодействия от игрока
            }

            @Override
            public void onFailure() {
                // fall back to opening the boss battle or the event window directly
                if (_mapArtData.bossId > 0 && info != null && info.objectLevel == _mapArtData.objectLevel) {
                    onOpenBossBattle(invite);
                } else {
                    // Posts to the main looper, so the window opens on the main thread whichever
                    // thread calls onFailure.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            openEventMessageWindow(_mapArtData.event_id);
                        }
                    });
                }
            }
        };

        // A false result runs the fallback at once on the calling thread.
        if (bossHandler.checkExistBosses(_mapArtData, action) == false) {
            action.onFailure();
        }
    }

    /**
     * Protected, so a subclass can change how the battle is opened.
     */
    protected void onOpenBossBattle(UserBossInviteData invite) {
        bossHandler.tryShowBossBattle(invite);
    }

    public void openFromWallWindow(UserBossInviteData invite) {
        // Opens only crypts with no room attached, passing the invite through to the battle.
        if (_mapArtData.room_id == 0) {
            onBuildClick(invite);
        }
    }
}
