/*
 * Puts a mode label on a map artefact that leads into a room, and opens the enter-room dialog when
 * the artefact is clicked. The constructor stores the artefact item and its data and subscribes to
 * UPDATE_USER_ROOMS. assignRoomData sets the room, re-reads the user's entry for that room from
 * RoomDataStorage and rebuilds the label. Each rebuild first removes the previous ModeClip, then
 * creates a new one on the artefact layer of the manager that matches the data's floor. release
 * unsubscribes and hides and removes the current clip.
 */
package com.elravo.mmandroid.mapartefact;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.design.components.ModeClip;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapArtefactItemManager;
import com.elravo.mmandroid.managers.SoundManager;

import java.util.HashMap;

public class MapArtefactRoomPortal implements IGameEvent {

    private RoomData _roomData;
    private UserRoomData _userRoomData;
    private MapArtefactItem art;


    public boolean isOtherPlayer = false;
    /**
     * Pixel offset added to the artefact's anchor point to place the label, for example anchor
     * (200, 100) plus the default (-55, 75) gives (145, 175).
     */
    private Point _modeClipOffset;
    private MapArtefactData mapArtData;
    public ModeClip modeClip;

    public MapArtefactRoomPortal(final MapArtefactItem _art, Point modeClipOffset, final MapArtefactData mapArtData) {
        Log.e("MapArtRoomPortal", "create: " + _art.code + " " + _art.clipName);

        if (modeClipOffset != null)
            _modeClipOffset = modeClipOffset;
        else
            _modeClipOffset = new Point(-55, 75);

        // The portal stays registered for room updates until release is called.
        GameEvents.addListener(GameEvents.Events.UPDATE_USER_ROOMS, MapArtefactRoomPortal.this);

        art = _art;

        this.mapArtData = mapArtData;

    }

    /**
     * Builds nothing while art, the label name or the user room data is null, and also when the
     * floor matches none of the three branches, so modeClip can stay null.
     */
    private void initModeClip(final Point offset) {

        int cModeId = getCurrentModeId();
        // The index comes from getCurrentModeId and is never below 1.
        String type = RoomLauncher.modeClipLabelNames[cModeId];
        PointF p = new PointF(0, 0);

        if(art != null) {
            if (type != null && _userRoomData != null) {
                // Codes in hardCode take their anchor from pointGroundImage; all other codes read
                // x and y from the mapObjects entry for the clip name.
                if (MapArtefactItemManager.hardCode.contains(art.code)) {
                    p = MapArtefactItemManager.pointGroundImage.get(art.clipName);
                } else {
                    MapArtefactItemInfo info = MapArtefactItemManager.mapObjects.get(art.clipName);
                    p = new PointF(info.x, info.y);
                }
                // The first floor and the global floor share the main manager's layer; outdoor and
                // cellar each use their own manager instance.
                if (mapArtData.floor_id == LiquidStorage.FLOOR_FIRST || mapArtData.floor_id == LiquidStorage.FLOOR_GLOBAL) {//первый

                    modeClip = new ModeClip(MapArtefactItemManager.getInstance().mlayerArtItemsImage, type, (int) p.x + _modeClipOffset.x, (int) p.y + _modeClipOffset.y);
                } else if (mapArtData.floor_id == LiquidStorage.FLOOR_OUTDOOR) {//второй

                    modeClip = new ModeClip(MapArtefactItemManager.getInstanceOutdoor().mlayerArtItemsImage, type, (int) p.x + _modeClipOffset.x, (int) p.y + _modeClipOffset.y);
                } else if (mapArtData.floor_id == LiquidStorage.FLOOR_CELLAR) {//пещера
                    modeClip = new ModeClip(MapArtefactItemManager.getInstanceCellar().mlayerArtItemsImage, type, (int) p.x + _modeClipOffset.x, (int) p.y + _modeClipOffset.y);
                }
            }

        }
    }

    /**
     * Passes the room under "room_data" and the artefact under "map_art_data", and clears
     * needToShowDownloadAll before the dialog is shown.
     */
    public void onClick(int ownerFriendId){
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("room_data", _roomData);
        options.put("map_art_data", mapArtData);

        LiquidStorage.needToShowDownloadAll = false;
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_ENTER_ROOM, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
    }

    /**
     * Must run before updateOnUserRoomData or an UPDATE_USER_ROOMS event can do a full refresh,
     * because those read _roomData.id.
     */
    public void assignRoomData(RoomData roomData) {
        this._roomData = roomData;
        if (isOtherPlayer) {
        }
        updateOnUserRoomData();

        if (!this._roomData.isAvailable()) {

        }
    }


    /**
     * Only room id 1 is requested from storage when it has no entry, and then read again; for
     * other rooms with no entry the current clip is left as it is.
     */
    public void updateOnUserRoomData() {

        _userRoomData = RoomDataStorage.getUserRoom(_roomData.id);
        if (_userRoomData == null && _roomData.id == 1) {
            RoomDataStorage.updateUserRoom(_roomData.id);
            _userRoomData = RoomDataStorage.getUserRoom(_roomData.id);
        }
        if (_userRoomData != null) {
            updateOnRoomMode();
        }
    }

    /**
     * Removes the old clip before building a new one, so two labels never stack on one artefact.
     */
    public void updateOnRoomMode() {
        if (modeClip != null) {
            modeClip.show(false);
            modeClip.remove();
            modeClip = null;
        }
        initModeClip(null);
    }

    /**
     * Plays the lock-opening sound, then re-reads the user room so the label shows the new mode.
     */
    private void onOpenRoomSuccess(HashMap<String, Object> options) {
        SoundManager.playFX("Music_Lockopening");
        updateOnUserRoomData();
    }

    /**
     * Zero, negative values and missing user data all give 1; for example getNextModeId 0 gives 1
     * and 3 gives 3.
     */
    private int getCurrentModeId() {
        return _userRoomData != null ? Math.max(_userRoomData.getNextModeId(), 1) : 1;
    }

    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (eventType.equals(GameEvents.Events.UPDATE_USER_ROOMS)) {
            // The user room is re-read from storage before the clip is rebuilt, once room data is
            // assigned.
            if (_roomData != null) {
                updateOnUserRoomData();
            } else {
                // _userRoomData is only filled through _roomData, so here it is still null: the
                // old clip is removed and no new one is built.
                updateOnRoomMode();
            }

        }
    }

    /**
     * The listener is removed first, so no later event can rebuild the clip once it has been
     * removed.
     */
    public void release() {
        GameEvents.removeListener(GameEvents.Events.UPDATE_USER_ROOMS, MapArtefactRoomPortal.this);
        if (modeClip != null) {
            modeClip.show(false);
            modeClip.remove();

        }
    }
}
