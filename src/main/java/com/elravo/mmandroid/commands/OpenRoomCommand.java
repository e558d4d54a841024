/*
 * Opens game rooms for the current user by storing a new UserRoomData record, either after level
 * and requirement checks or as a paid open that charges the room's openPrice. Both open methods
 * reject unknown rooms and rooms that already have a record. They then save a record with zeroed
 * counters, collect quest and monster updates, and pass the response map to BaseCommand.success.
 * Failed checks only log and put an error string of the form key|message into the map, and the
 * method returns false. closeRoom deletes one stored record and notifies listeners.
 */
package com.elravo.mmandroid.commands;

import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class OpenRoomCommand {
	
	/**
	 * Looks the record up by the fixed index pair (0, 792). If none is stored it does nothing;
	 * otherwise it deletes the record and dispatches UPDATE_USER_ROOMS.
	 */
	public static void closeRoom() {
		UserRoomData roomData = UserRoomStorage.get().itemByUniqueIndex(0, 792);
		if(roomData != null) {
			UserRoomStorage.get().removeObject(roomData); 
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_ROOMS);
		}
	}
	
	/**
	 * Returns true once a new record has been built and passed to save. The save result only
	 * decides whether "room" is added to the response, so a false save still reports success.
	 */
	public boolean room_open(int room_id) {
		boolean result = false;
		HashMap<String, Object>	out = new HashMap<String, Object>();

		RoomData roomData = RoomDataStorage.getRoom(room_id);
		if(roomData == null) {
			Log.v("srv_error_room_not_found", "Комната не найдена");
			out.put("error", "srv_error_room_not_found|Комната не найдена");
		}
		else {
			// Cellar rooms that are not librarium rooms are gated by enlightenment level instead
			// of ordinary level. A levelMax of 0 or less means there is no upper bound. Example:
			// with levelMin 5 and levelMax 0, level 7 passes; with levelMax 6, level 7 is
			// rejected.
			if(roomData.isCellarRoom() && !roomData.isLibrarium()) {
				if(UserStorage.getLevelManager().getEnlightLevel() < roomData.levelMin || (roomData.levelMax > 0 && UserStorage.getLevelManager().getEnlightLevel() > roomData.levelMax)) {
					Log.v("srv_error_room_need_level", "Комната недоступна по уровню просвещенности!");
					out.put("error", "srv_error_room_need_level|Комната недоступна по уровню просвещенности!");
					return result;
				}
			}
			else if(UserStorage.getLevel() < roomData.levelMin || (roomData.levelMax > 0 && UserStorage.getLevel() > roomData.levelMax)) {
				Log.v("srv_error_room_need_level", "Комната недоступна по уровню!");
				out.put("error", "srv_error_room_need_level|Комната недоступна по уровню!");
				return result;
			}
			
			// The room's own requirements are checked only after the level gate has passed.
			if(!Room.user_room_check_needs(roomData)) {
				Log.v("srv_error_room_needs", "Не выполнены требования для прохождения комнаты!");
				out.put("error", "srv_error_room_needs|Не выполнены требования для прохождения комнаты!");
			}
			else {
				
				// This duplicate guard keeps each room at one record, so a room cannot be reopened
				// while a record exists.
				UserRoomData user_room = UserRoomStorage.get().itemByUniqueIndex(room_id);

				if (user_room != null) {
					Log.v("srv_error_room_already_open", "Комната уже открыта!");
					out.put("error", "srv_error_room_already_open|Комната уже открыта!");
				} else {/* not opened room */
					
					UserRoomData newUserRoom = new UserRoomData();
					newUserRoom.roomId = room_id;
					newUserRoom.masterLevel = 0;
					newUserRoom.count = 0;
					newUserRoom.totalCount = 0;
					newUserRoom.lastModeId = 0;
					newUserRoom.minTime = 0;
					newUserRoom.openForReal = false;
					newUserRoom.openTime = MiscFuncs.getSystemTime();
					// A fresh room has no previous mode, so the next mode is derived from mode 0.
					newUserRoom.setNextModeId(Room.get_next_mode_id(room_id, 0));
					if (UserRoomStorage.get().save(newUserRoom)) {
						out.put("room", newUserRoom);
					}
					result = true;
					// Quest and monster updates are gathered after the record is stored. Together
					// with "result" 1 they form the success response.
					out.put("new_quests", Quest.check_quest_start());
					out.put("fin_quests", Quest.check_quest_fin(0, null));
					out.put("monsters_update", Monster.monster_generate(false, 0));
					out.put("room_id", room_id);
					out.put("result", 1);
					BaseCommand.success(out);
				} /* not opened room */
			}
		}
		
		return result;
	}
	
	/**
	 * Paid variant of room_open. "result" starts at 8 and is replaced by 1 only on success. Rooms
	 * with openPrice 0 or below cannot be bought.
	 */
	public boolean room_open_for_real(int room_id) {
			boolean result = false;
		final RoomData roomData = RoomDataStorage.getRoom(room_id);
			HashMap<String, Object> out = new HashMap<String, Object>();
			out.put("result", 8);
			if (roomData == null) {
				Log.v("srv_error_room_not_found", "Комната не найдена");
				out.put("error", "srv_error_room_not_found|Комната не найдена");
			}
			else if (roomData.openPrice <= 0) {
				Log.v("srv_error_room_open_for_real",
						"Эту комнату нельзя открыть за реал!");
				out.put("error",
						"srv_error_room_open_for_real|Эту комнату нельзя открыть за реал!");
			}
			else {
				int userLevel;
				// Unlike room_open, every cellar room uses enlightenment level here, librarium
				// rooms included.
				if (roomData.isCellarRoom()) {
					userLevel = UserStorage.getLevelManager().getEnlightLevel();
				} else {
					userLevel = UserStorage.getLevel();
				}
				// Only the lower bound applies here, relaxed by levelDiff, and levelMax is
				// ignored. Example: levelMin 10 and levelDiff 3 accept level 7 and above.
				if (userLevel < roomData.levelMin - roomData.levelDiff) {
					Log.v("srv_error_room_open_level",
								"Не выполнено требование по уровню!");
					out.put("error",
								"srv_error_room_open_level|Не выполнено требование по уровню!");
				}
				else {
					UserRoomData user_room = UserRoomStorage.get().itemByUniqueIndex(room_id);
					if (user_room != null) {
						Log.v("srv_error_room_already_open", "Комната уже открыта!");
						out.put("error",
							"srv_error_room_already_open|Комната уже открыта!");
					}
					else {
						LiquidStorage.getCurrentActivity().runOnUiThread(
								new Runnable() {
									
									@Override
									public void run() {
										UserStorage.setRealMoney(UserStorage.getRealMoney() - roomData.openPrice);
									}
								});
						// The price is passed as a negative amount. The record is created only
						// when the payment call returns true; otherwise the not-enough-funds error
						// is set.
						if (User.user_make_payment(2,
								-roomData.openPrice)) {
							UserRoomData newUserRoom = new UserRoomData();
							newUserRoom.roomId = room_id;
							newUserRoom.masterLevel = 0;
							newUserRoom.count = 0;
							newUserRoom.totalCount = 0;
							newUserRoom.lastModeId = 0;
							newUserRoom.minTime = 0;
							// openForReal marks this record as bought, which separates it from
							// records made by room_open.
							newUserRoom.openForReal = true;
							newUserRoom.openTime = MiscFuncs.getSystemTime();
							newUserRoom.setNextModeId(Room.get_next_mode_id(room_id, 0));
							boolean stat = UserRoomStorage.get().save(newUserRoom);
							if (stat) {
								out.put("room", newUserRoom);
							}
							// Reports the purchase under the item name "room_" plus the id, so
							// room 12 is reported as "room_12".
							UserStorage.sendDevToDevItemPurchase("room_" + room_id, "room_open_access", 1, roomData.openPrice, 2);
							out.put("new_quests", Quest.check_quest_start());
							out.put("fin_quests", Quest.check_quest_fin(0, null));
							out.put("monsters_update", Monster.monster_generate(false, 0));
							out.put("room_id", room_id);
							out.put("result", 1);
							result = true;
							BaseCommand.success(out);
						} else {
							Log.v("srv_error_room_open_money",
									"Не хватает денежных средств!");
							out.put("error",
									"srv_error_room_open_money|Не хватает денежных средств!");
						}
					}
				}
			}
		return result;
	}
}
