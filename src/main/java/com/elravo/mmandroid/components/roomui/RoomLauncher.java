/*
 * Chooses and fills one of five room dialogs (secret, phenomenon, open, level-locked, key-locked)
 * from the room's availability and status, the user's record for it, and what the current master
 * level and mode require. Each branch computes the shown energy, experience and money, mode label
 * and drop list, then calls the window's init methods. The launch path checks the needed energy,
 * sets the static RoomContainer mode flags, dismisses all dialogs and runs a StartRoomCommand.
 * _roomData and _userRoom are shared state: launchRoom or restoreRoom must set them before
 * startCurrentRoom or setModeInRoom run, and both of those dereference _userRoom.
 */
package com.elravo.mmandroid.components.roomui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.StartRoomCommand;
import com.elravo.mmandroid.components.FenomenRoomWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.SecretRoomWindow;
import com.elravo.mmandroid.components.UnlockLevelRoomWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.DropItemData;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomDropData;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dlc.BundleInfoStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.Kadabrer;

import java.util.ArrayList;
import java.util.HashMap;

public class RoomLauncher {
	public interface OnRoomFinishedSuccess {
		void onRoomFinished();
	}
	
	public interface OnRoomLaunchListener {
		void onRoomLaunch();
	}
	
	/**
	 * Handed to the two locked windows as their unlock listener.
	 */
	public interface OnOpenRoomListener {
		void onOpenRoomAction();
	}
	
	/**
	 * Handed to the secret and phenomenon windows.
	 */
	public interface OnRemoveFenomenListener {
		void onRemoveFenomenAction(ActionCommand.ActionCommandData acd);
	}
	
	/**
	 * Set only when the matching key is in the options map, so a value from an earlier launchRoom
	 * call stays if the key is absent.
	 */
	private OnOpenRoomListener onOpenRoomFunc = null;
	private OnRemoveFenomenListener onRemoveFenomenFunc = null;
	
	private RoomData _roomData = null;
	/**
	 * Null when the storage has no user record for the room; launchRoom branches on that, and the
	 * launch path assumes it is set.
	 */
	public UserRoomData _userRoom = null;
	/**
	 * Filled only by the secret and key-locked branches, and only when options holds
	 * "map_art_data".
	 */
	public MapArtefactData mapArtData = null;
	
	/**
	 * Extra energy on top of the master level's energyNeed; launchRoom sets it in the secret and
	 * open branches and leaves it unchanged in the others.
	 */
	public int addEnergy;
	
	/**
	 * Copied into the windows by launchRoom; it stays 0 until startCurrentRoom stores a value.
	 */
	private int _friendId = 0;
	
	/**
	 * options must hold a RoomData under "room_data"; a wrong type there or in the listener keys
	 * throws ClassCastException at the cast.
	 */
	public Dialog launchRoom(Context context, HashMap<String, Object> options) {
		Dialog dialog = null;
		
		_roomData = (RoomData)options.get("room_data");
		_userRoom = RoomDataStorage.getUserRoom(_roomData.id);
		
		if (options.containsKey("on_open_room_listener")) {
			onOpenRoomFunc = (OnOpenRoomListener)options.get("on_open_room_listener");
		}
		
		if (options.containsKey("on_remove_fenomen_listener")) {
			onRemoveFenomenFunc = (OnRemoveFenomenListener)options.get("on_remove_fenomen_listener");
		}
		
		// Without a user record the room is shown at master level 0.
		MasterLevelData currMLData = null;
		if (_userRoom != null) {
			currMLData = _userRoom.getMasterLevelData();
		} else {
			currMLData = _roomData.getMasterLevelData(0);
		}
		int currModeId = Math.max(1, getCurrentModeId());
		RoomModeData roomModeData = _roomData.getRoomModeData(currModeId);
		
		// With the room available and a user record present, the window is secret, phenomenon or
		// open; otherwise the two locked branches below split the remaining cases.
		if (_roomData.isAvailable() && (_userRoom != null )) {			
			/** Проверить на секретную комнату */
			if ((currMLData != null && currMLData.getNeedArtikulId() != 0 && currMLData.needArticulCnt != 0 && _userRoom.fenomen == null)
					|| (roomModeData.needArtikulId != 0 && roomModeData.needArtikulCnt != 0)) {
				// Secret window when the master level needs an artikul with a nonzero count and
				// the room has no phenomenon, or when the mode itself needs an artikul.
				SecretRoomWindow SRW = new SecretRoomWindow(context, _roomData, this);
				SRW.friendId = _friendId;
				
				if (options.containsKey("map_art_data")) {
					mapArtData = (MapArtefactData)options.get("map_art_data");				
				}
				
				SRW.setOnRemoveFenomenListener(onRemoveFenomenFunc);
				SRW.roomName = Lang.text(_roomData.title);
				
				// A phenomenon in the room wins; otherwise the strongest adjacent link adds its
				// energy; with neither, the plain description is used and no extra energy.
				if (_userRoom.fenomen != null) {
					this.addEnergy = _userRoom.fenomen.energyNeedMode;
					SRW.roomDescription = Kadabrer.sprintf(Lang.text(_userRoom.fenomen.description), String.valueOf(_userRoom.fenomen.energyNeedMode));
			    	SRW.needItems = ArtikulStorage.getAntifenomenArtikulNeedData(_userRoom.fenomen.id.intValue());
				} else {
					if (getFenomenClipLinks().size() > 0) {
						this.addEnergy = getPowerestFenomen().energyNeedModeForLink;
						SRW.roomDescription = String.format(Lang.text("qpheno_ajacent_room_descr"), this.addEnergy);
					} else {
						this.addEnergy = 0;
						SRW.roomDescription = Lang.text(_roomData.getDescription());
					}					
				}				
						
				// Example: energyNeed 10 and addEnergy 5 give the value 15 and the string "10 +
				// 5"; with addEnergy 0 the string is just "10".
				SRW.needEnergyString = String.valueOf(currMLData.energyNeed);
				SRW.needEnergyValue = currMLData.energyNeed + this.addEnergy;
				if (this.addEnergy != 0) SRW.needEnergyString += " + " + this.addEnergy;
				
				// Multiplied before dividing, e.g. exp 200 with click_exp_percent 20 gives
				// 200*80/100 = 160.
				SRW.expValue = String.valueOf(currMLData.exp * (100-SettingStorage.click_exp_percent)/100);
				SRW.expModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expModAbs;
				SRW.expModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expMod;
				SRW.moneyValue = String.valueOf(currMLData.moneyMax * (100-SettingStorage.click_money_percent)/100);
				SRW.moneyModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyModAbs;
				SRW.moneyModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyMod;
				
				// The label array has entries for ids 0 to 31, so a mode id of 32 or more throws
				// here and in the other branches.
				SRW.modeLabel = modeClipLabelNames[Math.max(1, getCurrentModeId())];
				SRW.modeName = RoomDataStorage.getModeData(getCurrentModeId()).title;
				SRW.setModeName(Lang.text(SRW.modeName));				
				SRW.roomPic = _roomData.fileName;
				
				// Master-level drops followed by the drops of this mode.
				SRW.dropItems = getFullDropList(currMLData.masterLevel, roomModeData.id);				
				
				SRW.initData();
				SRW.initListener();
				SRW.initBossState();
				dialog = SRW;				
			} else {
				/** Проверка на комнату с феноменом */
		            if (_userRoom != null && _userRoom.fenomen != null) {
		            // The energy string always shows the phenomenon's extra energy, even when it
		            // is 0; addEnergy is not updated in this branch.
		            FenomenRoomWindow URWFenomen = new FenomenRoomWindow(context, _roomData, this);
		            URWFenomen.friendId = this._friendId;
		            URWFenomen.setOnRemoveFenomenListener(onRemoveFenomenFunc);
		            URWFenomen.roomName = Lang.text(_roomData.title);
		            URWFenomen.roomDescription = String.format(Lang.text(_userRoom.fenomen.description), _userRoom.fenomen.energyNeedMode);
		            URWFenomen.needEnergyValue = currMLData.energyNeed + _userRoom.fenomen.energyNeedMode;
		            URWFenomen.needEnergyString = String.valueOf(currMLData.energyNeed) + " + " + String.valueOf(_userRoom.fenomen.energyNeedMode);
		            URWFenomen.expValue = String.valueOf(currMLData.exp * (100-SettingStorage.click_exp_percent)/100);
		    		URWFenomen.expModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expModAbs;
		    		URWFenomen.expModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expMod;
		    		URWFenomen.moneyValue = String.valueOf(currMLData.moneyMax * (100-SettingStorage.click_money_percent)/100);
		    		URWFenomen.moneyModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyModAbs;
		    		URWFenomen.moneyModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyMod;
		    		URWFenomen.modeId = currModeId;
		    		Log.d("vvv|RoomLauncher", "URWFenomen.modeId="+URWFenomen.modeId+" modeClipLabelNames.size="+modeClipLabelNames.length+" modeClipLabelNames[URWFenomen.modeId]="+modeClipLabelNames[URWFenomen.modeId]);
		    		URWFenomen.modeLabel = modeClipLabelNames[URWFenomen.modeId];
		    		URWFenomen.modeName = RoomDataStorage.getModeData(URWFenomen.modeId).title;
		    		URWFenomen.setModeName(Lang.text(URWFenomen.modeName));
		    		URWFenomen.roomPic = _roomData.fileName;
		    		URWFenomen.needItems = ArtikulStorage.getAntifenomenArtikulNeedData(_userRoom.fenomen.id.intValue());
		    		URWFenomen.dropItems = getFullDropList(currMLData.masterLevel, roomModeData.id);
		    		
		    		URWFenomen.initData();
		    		URWFenomen.initListener();
		    		dialog = URWFenomen;
		    	} else {
	    			// Extra energy comes from the strongest adjacent phenomenon link, or else from
	    			// the ROOM_ENERGY_NEED_MOD skill with artifacts, cast to int.
	    			OpenRoomWindow ORW = new OpenRoomWindow(context, _roomData, this);
			    	ORW.friendId = this._friendId;
			    	ORW.roomName = Lang.text(_roomData.title);
		    		if (getFenomenClipLinks().size() > 0) {
		    			this.addEnergy = getPowerestFenomen().energyNeedModeForLink;
		    			ORW.roomDescription = String.format(Lang.text("qpheno_ajacent_room_descr"), this.addEnergy);
		    		} else {
		    			ORW.roomDescription = Lang.text(_roomData.getDescription());
		    			long addEng = UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_ENERGY_NEED_MOD");
		    			if (addEng != 0) {
		    				addEnergy = (int)addEng;
		    			} else {
		    				addEnergy = 0;
		    			}
		    		}	
		    		
		    		// A " + n" part appears only for positive extra energy; a negative skill value
		    		// lowers the value silently, e.g. energyNeed 10 and addEnergy -2 show "10" but
		    		// need 8.
		    		if (addEnergy > 0) 
	    				ORW.needEnergyString = String.valueOf(currMLData.energyNeed) + " + " + addEnergy;
		    		else 
	    				ORW.needEnergyString = String.valueOf(currMLData.energyNeed);
		    		
	    			ORW.needEnergyValue = currMLData.energyNeed + addEnergy;
	    			ORW.expValue = String.valueOf(currMLData.exp * (100-SettingStorage.click_exp_percent)/100);
			    	ORW.expModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expModAbs;
			    	ORW.expModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expMod;
			    	ORW.moneyValue = String.valueOf(currMLData.moneyMax * (100-SettingStorage.click_money_percent)/100);
			    	ORW.moneyModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyModAbs;
			    	ORW.moneyModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyMod;
	    			ORW.masterLevel = currMLData.masterLevel;
	    			ORW.masterTitle = Lang.text(currMLData.title);
	    			// Example: count 4 and percentPerExec 2.5 give 10.0; the null check never
	    			// takes the 0.0 arm here, because this branch requires a user record.
	    			ORW.masterProgress = (_userRoom != null) ? (_userRoom.count * currMLData.percentPerExec) : 0.0;
	    			ORW.modeId = Math.max(1, getCurrentModeId());
	    			ORW.modeLabel = modeClipLabelNames[ORW.modeId];
	    			ORW.modeName = Lang.text(RoomDataStorage.getModeData(ORW.modeId).title);
	    			ORW.setModeName(ORW.modeName);
	    			ORW.roomPic = _roomData.fileName;
	    			ORW.dropItems = this.getFullDropList(currMLData.masterLevel, roomModeData.id);
	    			
	    			ORW.initData();
	    			ORW.initListener();
	    			
	    			dialog = ORW;		    			
		    	}
			}
		} else if (_roomData.getStatus() != 2 && (!_roomData.isAvailable() || _userRoom != null)) {
			// Only the master level's base energy is shown, with no extra energy.
			UnlockLevelRoomWindow ULRW = new UnlockLevelRoomWindow(context, _roomData, this);
			ULRW.setOnUnlockRoomListener(onOpenRoomFunc);
			ULRW.roomName = Lang.text(_roomData.title);
			ULRW.roomDescription = Lang.text(_roomData.getDescription());
			ULRW.needEnergyValue = currMLData.energyNeed;
			ULRW.expValue = String.valueOf(currMLData.exp * (100-SettingStorage.click_exp_percent)/100);
	    	ULRW.expModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expModAbs;
	    	ULRW.expModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expMod;
	    	ULRW.moneyValue = String.valueOf(currMLData.moneyMax * (100-SettingStorage.click_money_percent)/100);
	    	ULRW.moneyModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyModAbs;
	    	ULRW.moneyModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyMod;
			ULRW.modeLabel = "_lock_";			
			ULRW.modeName = _roomData.unlockDescriptionShort;
			ULRW.roomPic = _roomData.fileName;
			ULRW.dropItems = this.getFullDropList(currMLData.masterLevel, roomModeData.id);
			ULRW.setModeName(null);
			
			ULRW.initData();
			ULRW.initListener();
			
			dialog = ULRW;
		} else {
			UnlockRoomWindow URW = new UnlockRoomWindow(context, _roomData, this);
			if (options.containsKey("map_art_data")) {
				mapArtData = (MapArtefactData)options.get("map_art_data");				
			}
			URW.setOnUnlockRoomListener(onOpenRoomFunc);
			URW.roomName = Lang.text(_roomData.title);
			URW.roomDescription = Lang.text(_roomData.getDescription());
			URW.needEnergyValue = currMLData.energyNeed;
			URW.expValue = String.valueOf(currMLData.exp * (100-SettingStorage.click_exp_percent)/100);
	    	URW.expModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expModAbs;	    		    	
	    	URW.expModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).expMod;	    		    	
	    	URW.moneyValue = String.valueOf(currMLData.moneyMax * (100-SettingStorage.click_money_percent)/100);
	    	URW.moneyModRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyModAbs;	    		    	
	    	URW.moneyModPRoomValue = RoomDataStorage.getModeData(roomModeData.modeId).moneyMod;	    		    	
			URW.modeLabel = "_lock_";
			URW.roomPic = _roomData.fileName;			
			URW.modeName = Lang.text("tooltip.roomwnd.require_key");			
			URW.dropItems = this.getFullDropList(currMLData.masterLevel, roomModeData.id);
			URW.setModeName(null);
			
			URW.initData();
			URW.initListener();
			
			dialog = URW;
		}		
		
		return dialog;
	}
	
	/**
	 * A missing user record, or a next mode id below 1, yields mode 1.
	 */
	public int getCurrentModeId() {
		return (_userRoom != null) ? Math.max(_userRoom._nextModeId, 1) : 1;
	}
	
	/**
	 * Sets the launcher and the room's mode flags back to the room saved under the rr_ settings.
	 */
	public void restoreRoom() {
		UserSettingsData.UserSettingsStorage us = UserSettingsData.UserSettingsStorage.get();
		// The saved room id must resolve to a room, because its id is read at once; rr_mode 0
		// makes setModeInRoom fall back to the current mode.
		_roomData = RoomDataStorage.getRoom(us.getIntValue("rr_room"));
		_userRoom = RoomDataStorage.getUserRoom(_roomData.id);
		setModeInRoom(us.getIntValue("rr_mode"));
	}

	/**
	 * Returns a new empty list when there is nothing, so callers can call size() without a null
	 * check.
	 */
	private ArrayList<FenomenData> getFenomenClipLinks() {
		return (_userRoom != null && _userRoom.fenomenClipLinks != null) ? _userRoom.fenomenClipLinks : new ArrayList<FenomenData>();
	}
	
	/**
	 * Linear scan for the largest energyNeedModeForLink; ties keep the earliest, e.g. 3, 7, 7
	 * picks the entry at index 1. Returns null for an empty list, so callers check the size first.
	 */
	private FenomenData getPowerestFenomen() {
		FenomenData res = null;
		if (getFenomenClipLinks().size() > 0) {
			res = getFenomenClipLinks().get(0);
			for (int i = 1; i < getFenomenClipLinks().size(); i++) {
				if (res.energyNeedModeForLink < getFenomenClipLinks().get(i).energyNeedModeForLink) {
					res = getFenomenClipLinks().get(i);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Requires _userRoom to be set. The friend id is stored before the energy check, so it is kept
	 * even when the start is refused.
	 */
	public void startCurrentRoom(int friendId) {
		EventMessageData emd = EventMessageData.EventMessageStorage.getEvent(_roomData.graphicEventId);
		String zodiacPackID = null;
		if (emd != null) {
			zodiacPackID = emd.getDownloadTaskPackIdFromButton();
		}
		
		if (_userRoom._nextModeId == 6) {
			EventMessageData emdZ = EventMessageData.EventMessageStorage.getEvent(EventMessageData.EventMessageStorage.EVENT_ZODIAC_ID);
			if (emdZ != null) {
				zodiacPackID = emdZ.getDownloadTaskPackIdFromButton();
				if (new BundleInfoStorage(LiquidStorage.getActivity()).isLoaded(zodiacPackID));
			}
		}
		Log.v("RoomLauncher|startCurrentRoom. room id = ", String.valueOf(_roomData.id));		
		this._friendId = friendId;
		
		// Total need: master-level energy, plus the phenomenon's energy or else the strongest
		// link's, plus the skill modifier; e.g. 10 + 3 + (-2) = 11.
		int needEnergy = _userRoom.getMasterLevelData().energyNeed;

		if (_userRoom.fenomen != null) {
			needEnergy += _userRoom.fenomen.energyNeedMode;				
		} else {
			if (getFenomenClipLinks().size() > 0) {
				needEnergy += getPowerestFenomen().energyNeedModeForLink;
			}
		}
		
		if (UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_ENERGY_NEED_MOD") != 0) { 
			needEnergy += (int)UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_ENERGY_NEED_MOD");
		}
			
		// Cellar rooms are checked against light energy, other rooms against the general energy; a
		// shortfall shows the need-energy dialog and returns before any mode flags or sound
		// change.
		if (_roomData.isCellarRoom()) {	    			
			if (UserStorage.getEnergyManager().getEnergyLight() < needEnergy) {
	    		DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				return;	
			}
		} else {
	    	if (UserStorage.getEnergy() < needEnergy) {
	    		DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				return;	
			}
		}	    	
	    // Sound stops and the RoomContainer flags are set before the dialogs close and the command
	    // runs.
	    SoundManager.stop(true);
	    	
	    this.setModeInRoom();
	    	
    	// The same clamped id getCurrentModeId returns, used to pick the mode data passed to the
    	// command.
    	int modeId = 1;
    	if (_userRoom != null) modeId = Math.max(_userRoom.getNextModeId(), 1);

    	DialogManager.getInstance().dismissAllDialogs();
    	
    	HashMap<String, Object> options = new HashMap<String, Object>();
    	options.put("roomData", _roomData);
    	options.put("modeData", _roomData.getRoomModeData(modeId));
    	options.put("freeFriendId", 0);

    	// The command is kept in LiquidStorage.startRoomCommand, so other code can reach the
    	// running launch.
    	LiquidStorage.startRoomCommand = new StartRoomCommand();
    	LiquidStorage.startRoomCommand.execute(LiquidStorage.getCurrentActivity(), options);
	 }
	
	/**
	 * The master-level drop data must exist, since its list is read directly; the mode drop data
	 * may be null and is then skipped. Duplicates are kept.
	 */
	private ArrayList<DropItemData> getFullDropList(int mastelLevel, int roomModeId) {
		ArrayList<DropItemData> drops = new ArrayList<DropItemData>();
		drops.addAll(_roomData.getRoomDropData(mastelLevel).dropItems);
		RoomDropData _drop = _roomData.getRoomDropDataByMode(roomModeId);
		
		if (_drop != null) drops.addAll(_drop.dropItems);
		
		return drops;
	}
    	
	/**
	 * Indexed by mode id; entry 0 is never read, because every lookup clamps the id to at least 1.
	 */
	public static final String[] modeClipLabelNames = {
			"",
			"_word_",
			"_siluette_",				
			"_night_",
			"_abracadabra_",
			"_ufo_",
			"_zodiac_",
			"",
			"",
			"_smoke_",
			"",				
			"",
			"",
			"",				
			"_abracadabra_",
			"",
			"_abracadabra_",
			"_idol_",
			"_smoke_",
			"_smoke_",
			"_light_",
			"_light_",				
			"_night_",
			"_ufo_",
			"_golem_",				
			"_light2_",
			"_storm_",
			"_golem_",				
			"_light2_",
			"_storm_",
			"_mirr_night_",
			"_mirror_"
	};
	
	private void setModeInRoom() {
		setModeInRoom(0);
	}
	
	/**
	 * Every static flag and counter is reset first, so modes from an earlier room do not carry
	 * over; flags then follow substring matches in the mode code and can combine, e.g. NIGHT and
	 * MIRROR together.
	 */
	private void setModeInRoom(int mode) {
        // 0 means use the current mode id; restoreRoom passes a saved id instead.
        RoomContainer.currentModeId = mode == 0 ? getCurrentModeId() : mode;
        RoomContainer.setCanUseClickCounting(true);
        
        RoomContainer.kadabraMode = false;
        RoomContainer.siluetMode = false;
        RoomContainer.randomRotationMode = false;
        RoomContainer.isSignsMode = false;
        RoomContainer.nightMode = false;
        RoomContainer.mirrorModeX = false;
        RoomContainer.mirrorModeY = false;
        RoomContainer.isHyperVisionMode = false;
        
        RoomContainer.repeatCount = 1;
        RoomContainer.delay = 1.f;
        RoomContainer.totalItem = 0;
        RoomContainer.findingItem = 0;
        
        String modeCode = RoomDataStorage.getModeData(_roomData.getRoomModeData(RoomContainer.currentModeId).modeId).code;
        
        if (modeCode.indexOf("MIXED_LETTERS") >= 0) {
        	RoomContainer.kadabraMode = true;
        	// Math.random() lies in [0,1), so the value lies in [1,5) and truncates to 1-4.
        	Kadabrer.setMode((int)(Math.random() * 4 + 1)); // 1 - 4
        } else {
        	if (modeCode.indexOf("SILHOUETTE") >= 0) {
        		RoomContainer.siluetMode = true;
        		// REVERSE counts only together with SILHOUETTE, and neither is checked when the
        		// code has MIXED_LETTERS.
        		if (modeCode.indexOf("REVERSE") >= 0) RoomContainer.randomRotationMode = true;
        	}
        }       
        
        // SIGNS turns on silhouette mode even for MIXED_LETTERS codes, and it turns off click
        // counting.
        if (modeCode.indexOf("SIGNS") >= 0) {
        	RoomContainer.isSignsMode = true;
        	RoomContainer.siluetMode = true;
        	RoomContainer.setCanUseClickCounting(false);
        }
        
        if (modeCode.indexOf("NIGHT") >= 0) {
        	RoomContainer.nightMode = true;
        }
        
        if (modeCode.indexOf("REFLECTION") >= 0) {
        	RoomContainer.mirrorModeY = true;
        }
        
        if (modeCode.indexOf("MIRROR") >= 0) {
        	RoomContainer.mirrorModeX = true;
        }
        
        if (modeCode.indexOf("HYPERVISION") >= 0) {
        	RoomContainer.isHyperVisionMode = true;
        }
        
        // The repeat count comes from the room time for the master level and mode.
        RoomContainer.repeatCount = _roomData.getRoomTime(_userRoom.getMasterLevelData().masterLevel, RoomContainer.currentModeId);
        if (_userRoom.fenomen != null) {
        	// Floating-point division, e.g. timerFactor 4 gives 250.0; a phenomenon also turns off
        	// click counting.
        	RoomContainer.delay = (float)(1000.0 / _userRoom.fenomen.timerFactor);
        	RoomContainer.setCanUseClickCounting(false);
        } else {
        	int timeFactor = _roomData.getRoomModeData(RoomContainer.currentModeId).timerFactor;
        	// A factor of 0 is treated as 1 so the integer division below cannot divide by zero;
        	// e.g. factor 3 gives 1000/3 = 333, stored as 333.0.
        	if (timeFactor == 0) timeFactor = 1;
        	RoomContainer.delay = 1000 / timeFactor;
        }
        
        // Reads _userRoom.masterLevel directly, whereas repeatCount above uses the master level
        // from getMasterLevelData.
        RoomContainer.totalItem = _roomData.getItemCounts(_userRoom.masterLevel, RoomContainer.currentModeId);
    }
	  
}
