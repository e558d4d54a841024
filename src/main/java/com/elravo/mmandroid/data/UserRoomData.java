/*
 * Keeps a user's per-room state: visit counts, the last and next mode, master level, the
 * open-for-real flag, the active phenomenon and timing values. A row is read from a cursor by
 * column name, and then init resolves the phenomenon through RoomDataStorage and registers it in
 * the clip-link lists of every linked room the user has. removeFenomenLinks takes it back out of
 * those lists. Item requirements and the rob check are worked out from the static RoomData for
 * roomId, so that room must exist in RoomDataStorage.
 */
package com.elravo.mmandroid.data;

import android.database.Cursor;

import com.elravo.mmandroid.dataex.AbstractDatas;

import java.util.ArrayList;

public class UserRoomData extends AbstractDatas.IntKeyStorageData {
    public int roomId, count = 0, lastModeId = 0, _nextModeId = 0, masterLevel = 0;
    public boolean openForReal = false;
    public int phenomenonId = 0;
    public FenomenData fenomen;
    /**
     * Phenomena that other rooms registered here through their updateFenomenLinks calls.
     */
    public ArrayList<FenomenData> fenomenClipLinks = new ArrayList<FenomenData>();

    public int minTime = 0;
    public int helperId = 0;
    public int lastPhenomenonStep = 0;
    public int totalCount = 0;
    public long openTime = 0;

    public UserRoomData() {

    }

    public UserRoomData(int roomId) {
        this.roomId = roomId;
    }

    public UserRoomData(int roomId, int phenomenonId, int nextModeId) {
        this.roomId = roomId;
        this.phenomenonId = phenomenonId;
        this._nextModeId = nextModeId;
    }

    public UserRoomData(Cursor c) {
        count = c.getInt(c.getColumnIndex("count"));
        lastModeId = c.getInt(c.getColumnIndex("last_mode_id"));

        masterLevel = c.getInt(c.getColumnIndex("master_level"));
        roomId = c.getInt(c.getColumnIndex("room_id"));

        // Only a stored 1 counts as open; 0 or any other value gives false.
        openForReal = c.getInt(c.getColumnIndex("open_for_real")) == 1;

        _nextModeId = c.getInt(c.getColumnIndex("next_mode_id"));

        phenomenonId = c.getInt(c.getColumnIndex("phenomenon_id"));
        minTime = c.getInt(c.getColumnIndex("min_time"));
        helperId = c.getInt(c.getColumnIndex("helper_id"));
        lastPhenomenonStep = c.getInt(c.getColumnIndex("last_phenomenon_step"));
        totalCount = c.getInt(c.getColumnIndex("total_count"));
        openTime = c.getLong(c.getColumnIndex("open_time"));
    }

    /**
     * fenomen and fenomenClipLinks are assigned by reference, so the copy and the original share
     * one list, and additions through either are seen by both.
     */
    public UserRoomData copy() {
        UserRoomData data = new UserRoomData();
        data.count = count;
        data.lastModeId = lastModeId;
        data._nextModeId = _nextModeId;
        data.masterLevel = masterLevel;

        data.roomId = roomId;
        data.openForReal = openForReal;

        data.phenomenonId = phenomenonId;
        data.fenomen = fenomen;

        data.fenomenClipLinks = fenomenClipLinks;

        data.minTime = minTime;
        data.helperId = helperId;
        data.lastPhenomenonStep = lastPhenomenonStep;
        data.totalCount = totalCount;
        data.openTime = openTime;
        return data;
    }

    public void init() {
        // Must run after phenomenonId is set, because updateFenomenLinks does nothing while
        // fenomen is null.
        fenomen = RoomDataStorage.getFenomen(phenomenonId);

        updateFenomenLinks();
    }

    public void updatePhenomen() {
        fenomen = RoomDataStorage.getFenomen(phenomenonId);
    }

    public void setNextModeId(int value) {
        _nextModeId = value;
    }

    public void updateFenomenLinks() {
        if (fenomen != null) {
            RoomData roomData = getRoomData();
            // Each linked room id that has a user room gets this phenomenon at most once; the
            // indexOf check stops duplicates when init runs more than once.
            if (roomData.linksIds != null) {
                for (Integer linksId : roomData.linksIds) {
                    if (RoomDataStorage.getUserRoom(linksId) != null) {
                        if (RoomDataStorage.getUserRoom(linksId).fenomenClipLinks.indexOf(fenomen) < 0) {
                            RoomDataStorage.getUserRoom(linksId).fenomenClipLinks.add(fenomen);
                        }
                    }
                }
            }
        }
    }

    public void removeFenomenLinks() {
        if (fenomen != null) {
            RoomData roomData = getRoomData();
            if (roomData.linksIds != null) {
                for (Integer linksId : roomData.linksIds) {
                    UserRoomData userRoom = RoomDataStorage.getUserRoom(linksId);
                    if (userRoom != null && userRoom.fenomenClipLinks != null) {
                        if (userRoom.fenomenClipLinks.indexOf(fenomen) >= 0) {
                            userRoom.fenomenClipLinks.remove(fenomen);
                        }
                    }
                }
            }
        }
    }

    public int getNextModeId() {
        return _nextModeId;
    }

    public RoomData getRoomData() {
        return RoomDataStorage.getRoom(roomId);
    }

    public MasterLevelData getMasterLevelData() {
        return getRoomData().getMasterLevelData(masterLevel);
    }

    public int getNeedArtikulId() {
        RoomModeData modeData = getRoomData().getRoomModeData(getNextModeId());
        // The next mode's requirement wins when both its item id and count are positive; otherwise
        // the master level's requirement is used, and otherwise 0. For example, a mode with
        // needArtikulId 12 and needArtikulCnt 0 falls through to the master level data.
        return modeData != null && modeData.needArtikulId > 0 && modeData.needArtikulCnt > 0 ? modeData.needArtikulId : getMasterLevelData().getNeedArtikulId() > 0 && getMasterLevelData().needArticulCnt > 0 ? getMasterLevelData().needArticulId : 0;
    }

    public boolean isRobAvailable() {
        RoomData roomData = getRoomData();
        // Both the room flag and the level threshold must hold; with fin_btn_need_ml 3, master
        // levels 3 and above pass and level 2 fails.
        return roomData.isFlagAvailableRob() && masterLevel >= roomData.fin_btn_need_ml;
    }
}
