/*
 * Holds one master level of a room, read from a data row, and manages an artikul requirement that
 * can be limited in time. When temporaryTime is set, getNeedArtikulId reports the requirement only
 * while the user room has been open no longer than that span. On the first such call it grants the
 * room's start-drop item and subscribes to the per-second timer. onGameEvent then watches the
 * window, and once it lapses or no longer applies, removeListener unsubscribes and takes the
 * start-drop item back.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.Serializable;
import java.util.HashMap;

public class MasterLevelData extends AbstractDatas.IntKeyStorageData implements Serializable, IGameEvent {
	private static final long serialVersionUID = -3450788403390766470L;
	
	public int roomId;
	public int masterLevel;
	public String title;
	public float percentPerExec;
	public int energyNeed;
	public int energy;
	public int moneyMax;
	public int moneyMin;
	public int exp;
	public int needArticulId = 0;
	public int needArticulCnt = 0;
	
	public int mlBonusId;
	public int bonusId;
	public boolean isFinal;
	
	/**
	 * Length of the window after the user room's openTime during which the artikul requirement
	 * holds; zero makes the requirement permanent.
	 */
	public long temporaryTime;
	
	/**
	 * Set while subscribed to UPDATE_SECOND_TIMER, so repeated getNeedArtikulId calls register and
	 * grant the item only once; removeListener clears it so a later call can subscribe again.
	 */
	private boolean listensForTimer = false;

	public MasterLevelData(NodeCursor c) {
		super();
		roomId = c.getInt("room_id");
		masterLevel = c.getInt("master_level");
		title = c.getString("title");
		percentPerExec = c.getFloat("percent_per_exec");
		energyNeed = c.getInt("energy_need");
		energy = c.getInt("energy");
		moneyMax = c.getInt("money_max");
		moneyMin = c.getInt("money_min");
		exp = c.getInt("exp");
		
		needArticulId = c.getInt("need_artikul_id");
		needArticulCnt = c.getInt("need_artikul_count");
		
		mlBonusId = c.getInt("ml_bonus_id");
		bonusId = c.getInt("bonus_id");
		
		// Only a stored 1 marks the level final; any other value gives false.
		isFinal = c.getInt("final") == 1;
		temporaryTime = c.getLong("temporary_need_time");
	}

	public int getNeedArtikulId() {
		if (temporaryTime != 0) {
			UserRoomData urd = RoomDataStorage.getUserRoom(roomId);
			// Example with openTime 1000 and temporaryTime 600: at time 1500 the gap is 500, so
			// the id is returned; at 1601 the gap is 601, so 0 is returned. A missing or unopened
			// user room also gives 0.
			if (urd == null || urd.openTime == 0 || MiscFuncs.getSystemTime() - urd.openTime > temporaryTime)
				return 0;
			if (urd != null && urd.openTime != 0 && !listensForTimer) {
				listensForTimer = true;
				addStartDropArtifact();
				GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
			}
		}
		return needArticulId;
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
			UserRoomData urd = RoomDataStorage.getUserRoom(roomId);
			if (temporaryTime == 0 || urd == null || urd.openTime == 0) {
				removeListener();
			} else {
				// Once the window has passed, unsubscribe and have this room's map buttons re-read
				// the requirement.
				if (MiscFuncs.getSystemTime() - urd.openTime > temporaryTime) {
					removeListener();
					if (LiquidStorage.isOnMap()) {
						// Обновляем иконку на смене
						for (RoomButton rb : RoomButton.roomButtons) if (rb.rd.id == roomId) rb.updateNeedArtikul();
					}
				}
			}
		}
	}

	private void removeListener() {
		listensForTimer = false;
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		removeStartDropArtifact();
	}

	private void addStartDropArtifact() {
		RoomData rd = RoomDataStorage.getRoom(roomId);
		if (rd == null) return;
		// Grants one unit only when the room has a start-drop id and the inventory lacks that
		// item, so repeated calls do not stack it.
		if (rd.startDropId != 0 && InventoryStorage.getItem(rd.startDropId) == null) {
			Log.d("MasterLevelData.addStartDropArtifact", "adding artifact " + String.valueOf(rd.startDropId));
			HashMap<String, Object> addart = new HashMap<String, Object>();
			addart.put("artifacts_add", Artifact.artifact_create(rd.startDropId, 1));
			if(addart.get("artifacts_add") != null) {
        		new InventoryCollection(addart).addToInventory(true);
        	}
		}
	}
	/**
	 * Removes the whole stack of the start-drop item, but only while this level is the room's
	 * current one or needs the same artikul, or when the user room is missing.
	 */
	private void removeStartDropArtifact() {
		RoomData rd = RoomDataStorage.getRoom(roomId);
		if (rd == null) return;
		if (rd.startDropId != 0) {
			InventoryData inv = InventoryStorage.getItem(rd.startDropId);
			if (inv != null) {
				UserRoomData urd = RoomDataStorage.getUserRoom(roomId);

				if (urd == null || urd.getMasterLevelData() == this || urd.getNeedArtikulId() == needArticulId) {
					Log.d("MasterLevelData.removeStartDropArtifact", "removeing temp payed room artifact " + String.valueOf(rd.startDropId));
					HashMap<String, Object> delart = new HashMap<String, Object>();
					delart.put("artifacts_del", Artifact.artifact_remove(inv.artikulId, inv.getCnt(), 0));
					if(delart.get("artifacts_del") != null) {
						// Deletions go through the same InventoryCollection path as additions,
						// keyed by artifacts_del instead of artifacts_add.
						new InventoryCollection(delart).addToInventory(true);
					}
				}
			}
		}
	}
}
