/*
 * Removes the phenomenon from one of the user's rooms when an artifact action runs. It also picks
 * the room's next mode and grants the room, phenomenon, mode and master-level rewards, then
 * records quest progress. Everything the client needs is written into out. The room state is saved
 * before any reward is applied. The later steps read the next mode id that was just stored.
 */
package com.elravo.mmandroid.commands.serverlogic.action;

import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Action;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.dataex.PhenomenonSModeData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSkillData;

import java.util.ArrayList;
import java.util.HashMap;

public class PhenomenonDel {

	/**
	 * params must hold an Integer under "room_id", and that room must have a phenomenon, or an
	 * Error is thrown before anything changes. The artikul for action.artikulId is read without a
	 * null check.
	 */
	public static void process(ArtifactArtikulActionData action,
			HashMap<String, Object> out, HashMap<String, Object> params) {

		if (!params.containsKey("room_id"))
			throw new Error("PhenomenonDel. Не задана комната!");
		int room_id = (Integer) params.get("room_id");
		// Rooms are looked up by unique index 0, keyed by room id.
		UserRoomData user_room = UserRoomStorage.get().itemByUniqueIndex(0, room_id);
		if (user_room==null || user_room.fenomen==null)
			throw new Error(String.format("PhenomenonDel. В комнате %d нет феномена !", room_id));
		int mode = 0;
		ArtikulData artikul = ArtikulStorage.getArtikul(action.artikulId);
		Integer del_mode = artikul.getSkillValue("PHENOMENON_DEL_MODE");
		if (del_mode!=null) mode = del_mode;
		// An artikul without PHENOMENON_DEL_MODE (mode left 0, as the fan) behaves as mode 1.
		if (mode==0) mode=1;
		int next_mode_id=0;
		// Only mode 1 tries the phenomenon's own secondary modes. Every other mode takes the
		// room's regular next mode.
		if (mode==1) {
			// Устанавливаем след. режим комнаты
			ArrayList<PhenomenonSModeData> sModes = (ArrayList<PhenomenonSModeData>) PhenomenonSModeData.PhenomenonSModeStorage.get().listByIndex(user_room.fenomen.id); 
			if (sModes!=null && sModes.size()!=0) {
				// Picks a uniform random entry: with 3 entries and Math.random() at 0.7, 0.7*3 =
				// 2.1, truncated to index 2.
				PhenomenonSModeData smode = sModes.get((int) (Math.random()*sModes.size()));
				next_mode_id = smode.modeTypeId;
			} else {
				next_mode_id = Room.get_next_mode_id(user_room.roomId, user_room._nextModeId);
			}
		} else {
			// Устанавливаем след. режим комнаты
			next_mode_id = Room.get_next_mode_id(user_room.roomId, user_room._nextModeId);
		}

		// Удаляем фенику
		user_room.phenomenonId = 0;
		// Storing the chosen mode here lets room_mode_get below find the mode bonus of the new
		// mode. The fenomen reference is still read after phenomenonId is cleared.
		user_room._nextModeId = next_mode_id;
		// Marks the step at which the last phenomenon was removed, using the room's running
		// totalCount.
		user_room.lastPhenomenonStep = user_room.totalCount;
		UserRoomStorage.get().save(user_room);

		RoomData room = RoomDataStorage.getRoom(room_id);
		MasterLevelData room_ml = Room.room_master_level_get(room_id, user_room.masterLevel);
		// The drop-chance skill, artifacts included, is capped at 100; a value of 140 becomes 100.
		int drop_chance_mod = (int) Math.min(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("SKILL_ROOM_DROP_CHANCE"), 100L);
		// The same drop modifier map is passed to every bonus_apply call below.
		HashMap<String, Integer> _params = new HashMap<String, Integer>();
		_params.put("drop_chance_mod", drop_chance_mod);
		if (room.bonusId!=0) {
			out.put("room_bonus", Bonus.bonus_apply(room.bonusId, _params));
		}
		if (user_room.fenomen.delBonusId!=0) {
			out.put("phenomenon_del_bonus", Bonus.bonus_apply(user_room.fenomen.delBonusId, _params));
		}

		RoomModeData room_mode = Room.room_mode_get(room.id,user_room._nextModeId);
		if (room_mode.bonusId !=0) {
			out.put("mode_bonus", Bonus.bonus_apply(room_mode.bonusId, _params));};

		if (room_ml!=null) {
			if (room_ml.mlBonusId!=0) {out.put("ml_bonus", Bonus.bonus_apply(room_ml.mlBonusId, _params));}
			// Cellar rooms pay with payment type 3 and other rooms with type 1. The full moneyMax
			// is paid and reported.
			if (room_ml.moneyMax > 0) {User.user_make_payment(room.isCellarRoom() ? 3 : 1, room_ml.moneyMax);out.put("money_add", room_ml.moneyMax); UserStorage.sendDevToDevMoneyEarned(1, room_ml.moneyMax);}
			if (room_ml.exp > 0){	
				// Cellar rooms feed enlightenment experience rather than the EXP skill. For
				// example, 300 stored plus 20 gives 320, which is saved before updateEnlight
				// recomputes the level.
				if (room.isCellarRoom()) {
					int new_exp = (int) UserStorage.getLevelManager().getEnlightExp() + room_ml.exp;
					UserStorage.getLevelManager().setEnlightExp(new_exp);
					UserStorage.getLevelManager().updateEnlight();
					out.put("levelup", LevelUpCommand.userLevelUpEnlight(new_exp, UserStorage.getLevelManager().getEnlightLevel()));
				}else{
					// Regular rooms add to the EXP skill: 500 plus 20 stores 520, which is then
					// checked against the current level.
					int new_exp = (int) ((room_ml.exp + UserSkillData.UserSkillStorage.get().getSkillValue("EXP")));
					Skill.skill_object_set_value("EXP", new_exp);
					out.put("levelup", LevelUpCommand.userLevelUp(new_exp, UserStorage.getLevel()));
				}
				out.put("exp_add", room_ml.exp);
			};
		};

		HashMap<String,Integer> q_params = new HashMap<String,Integer>();
		q_params.put("room_id", room_id);
		q_params.put("phenomenon_id", user_room.fenomen.id);
		// The goal is updated before finished quests are checked, so this removal already counts
		// toward completion.
		out.put("quest_drop", Quest.quest_drop(q_params, 1));
		Quest.quest_update_goal("PHENOMENON_DEL", user_room.fenomen.id, 1);
		out.put("fin_quests", Quest.check_quest_fin(0, null));
		out.put("room_id", room_id);
		out.put("phenomenon_id", user_room.fenomen.id);
		out.put("next_mode_id", next_mode_id);
		out.put("result", Action.ACTION_STATUS_OK);

	}

}
