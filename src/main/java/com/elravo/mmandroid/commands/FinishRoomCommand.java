/*
 * Settles the end of a room run on the client and builds the result shown in the finish-room
 * dialog. It first checks the room, the mode, the user's master level and the run time, and clamps
 * the clicked rewards to their allowed shares. It then charges energy and takes one of two paths.
 * A failed run, with items left unfound, pays only the clicked money and applies the missing-item
 * penalty. A full run computes modified money and experience, advances the user room, applies
 * bonuses, quests and drops, and saves the room. Both paths fill one map, hand it to
 * BaseCommand.success and queue the dialog on the UI thread.
 */
package com.elravo.mmandroid.commands;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Phenomenon;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MLParamsData;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomModeData;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.FloorData;
import com.elravo.mmandroid.dataex.FriendProfessionData;
import com.elravo.mmandroid.dataex.PhenomenonSModeData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Reads everything from the options map and writes through shared stores such as UserStorage,
 * InventoryStorage, UserRoomStorage and LiquidStorage, so the order of calls inside behavior is
 * the order in which those stores change.
 */
public class FinishRoomCommand extends BaseCommand {
	/**
	 * Result codes for the "result" key. Of these, this class sets only DATA_ERROR_REQUEST, as the
	 * default, and DATA_OK, when one of the two finish paths completes.
	 */
	public static final int DATA_OK           = 1;
	public static final int DATA_ERROR_AUTH      = 2;
	public static final int DATA_ERROR_AUTH_NO_USER   = 3;
	public static final int DATA_ERROR_AUTH_USER_EXISTS  = 4;
	public static final int DATA_ERROR_LOAD_HANDLER  = 5;
	public static final int DATA_ERROR_LOCK    = 6;
	public static final int DATA_ERROR_COMMON_ACTION_ERROR = 7;
	public static final int DATA_ERROR_REQUEST   = 8;
	
	@Override
	protected void behavior(Context context, HashMap<String, Object> options) {
		// Final so the UI-thread Runnables can capture it. It starts as DATA_ERROR_REQUEST, so a
		// run that fails any check below keeps that code; those checks only log and never call
		// success.
		final HashMap<String, Object> out = new HashMap<String, Object>();
		out.put("result",DATA_ERROR_REQUEST);
		
		// These entries are passed through from the caller unchanged, so the dialog receives them
		// whatever path is taken.
		out.put("finish_room_result", options.get("finish_room_result"));
		out.put("user_room_ml_changed", options.get("user_room_ml_changed"));
		out.put("current_room_pheno", options.get("current_room_pheno"));
		out.put("free_friend_id", options.get("free_friend_id"));
		out.put("deal_friend_id", options.get("deal_friend_id"));
		// The "room_id" key carries a whole RoomData, not a number. The integer keys that follow
		// must all be present, or unboxing them throws NullPointerException.
		RoomData _room_data = (RoomData) options.get("room_id");
		int _mode_id = (Integer) options.get("mode_id");
		int _exec_time    = (Integer) options.get("exec_time");
        int _missing_items = (Integer) options.get("missing_items");
        int _click_exp    = (Integer) options.get("click_exp");
        int _click_energy = (Integer) options.get("click_energy");
        int _click_money  = (Integer) options.get("click_money");
        int _sq_click_money  = (Integer) options.get("sq_click_money");
        Log.d("fiishRoomCommand", String.format("room_fin room_id=%s, mode_id=%s",_room_data.id,_mode_id));

        int totalItem = (Integer) options.get("total_items");
        int findingItem = (Integer) options.get("finding_items");

		// Keys are instrument ids stored as decimal strings; they are parsed back to int when
		// quest goals are built.
		HashMap<String, Integer> used_items = (HashMap<String, Integer>) options.get("used_items");
        // The room is looked up again by code from the catalogue, and the check below requires
        // that this copy has the same id as the passed RoomData.
        RoomData room = RoomDataStorage.getRoomByCode(_room_data.code);
        ModeData mode = RoomDataStorage.RoomModeTypeStorage.get().getData(_mode_id);
        RoomModeData room_mode = room != null ? room.getRoomModeData(_mode_id) : null;
        UserRoomData user_room = UserRoomStorage.get().itemByUniqueIndex(_room_data.id);
        
        // Validation runs in order: room, then mode type, then whether the room supports that
        // mode. Only when all three are found does the settlement start.
        if (room == null || room.id != _room_data.id) {
            Log.v("srv_error_room_not_found", "Комната не найдена");
        } else if (mode == null) {
            // Пришло неизвестное значение mode_type_id
            Log.v("srv_error_room_not_found", "Не найден режим прохождения комнаты");
        } else if (room_mode == null) {
            // Попытка пройти комнату в неподходящем для нее режиме
            Log.v("srv_error_room_not_found", "Не найден режим прохождения комнаты");
        }else {
        	 // The user's master level for this room selects both the per-level rewards and the
        	 // global level parameters.
        	 int master_level = user_room.masterLevel;
             MasterLevelData room_master_level = room.getMasterLevelData(master_level);
             MLParamsData ml_param = RoomDataStorage.MLParamsMap.get(master_level);
             // A non-zero per-level room time overrides the mode's default time limit.
             int itemEtime = room.getRoomTime(master_level,_mode_id);            
             if (room_master_level == null) {
                 Log.v("srv_error_room_not_found", "Не найден уровень мастерства комнаты!");
            } else {
            	// The super-click money cap comes from the level parameters. A missing entry or a
            	// cap of 0 zeroes the reported value. Otherwise the value is clamped, so a report
            	// of 45 with a cap of 30 becomes 30.
            	int sq_click_money_max = 0;
                if (ml_param != null)
                    sq_click_money_max = ml_param.clickBonusRoom;
                if (sq_click_money_max == 0) {
                    Log.v("ROOM_FIN", "[room_fin] sq_click_money_max not defined for master level " + master_level);
                    _sq_click_money = 0;
                } 
                
                if (_sq_click_money > sq_click_money_max) {
                	_sq_click_money = sq_click_money_max;
                }
                
                
                // Each reward is split into a clickable share and a guaranteed share. Example: exp
                // 100 and click_exp_percent 20 give click_exp_max 20 and exp_add 80. If the player
                // clicked only 5, the 15 not clicked is added to exp_add, making 95, and the later
                // addition of _click_exp brings the total back to 100.
                int click_energy_max = (int) Math.ceil(room_master_level.energy * SettingStorage.click_energy_percent / 100);
                int click_exp_max = (int) Math.ceil(room_master_level.exp * SettingStorage.click_exp_percent / 100);
                int exp_add = (int) Math.floor(room_master_level.exp * (100 - SettingStorage.click_exp_percent) / 100);
                // Money follows the same split. Example: moneyMax 50 and click_money_percent 40
                // give a cap of 20 and a base of 30. A player who clicked 12 gets money_add 38, so
                // clicks plus base still total 50.
                int click_money_max = (int) Math.ceil(room_master_level.moneyMax * SettingStorage.click_money_percent / 100);
                int money_add = (int) Math.floor(room_master_level.moneyMax * (100 - SettingStorage.click_money_percent) / 100);
                if (_click_exp < click_exp_max)
                	exp_add += click_exp_max - _click_exp;
                if (_click_money < click_money_max)
                	money_add += click_money_max - _click_money;
                
                // The allowed time is the mode's eTime or the per-level override. It is then
                // raised by the percentage skill and the flat skill. Example: 60 with
                // ROOM_TIME_MODP 10 and ROOM_TIME_MOD 5 gives 60 + 6 + 5 = 71. Negative results
                // are clamped to 0.
                int etime = room_mode.eTime;
                if (itemEtime != 0) {
                	etime = itemEtime;
                }
                etime += Math.ceil(etime * UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_TIME_MODP") / 100.0);
                etime += UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_TIME_MOD");
                if (etime < 0)
                    etime = 0;                

                // A run that reports more time than allowed is rejected with only a log entry, and
                // neither energy nor rewards change.
                if (_exec_time > etime) {
                    Log.v("FIN_ROOM_ERROR","Время похождения больше заданного!");
                } else {
                    // Instruments used in the run become quest goals here, so both paths report
                    // them when finished quests are checked.
                    Quest.QuestUpdateGoalData quest_update_goals = new Quest.QuestUpdateGoalData();
                    for (Map.Entry<String, Integer> entry : used_items.entrySet()) {
                        int artikulId = Integer.parseInt(entry.getKey());
                        int cnt = entry.getValue();
                        quest_update_goals.addUsedInstrument(artikulId, cnt);
                    }
                    int energy_need = 0;
                    // A tutorial status of -1 makes the run free of energy; every other status
                    // charges the level's energyNeed.
                    if (UserStorage.getTutorialStatus() != -1) {
                        energy_need = room_master_level.energyNeed;
                    }

                    // The energy-spend achievement is checked before the energy is written, and
                    // this happens even when the amount is 0.
                    AchievCommand.checkAchiev(AchievGoalData.GoalTypes.SKILL_SPEND.value, "ENERGY", energy_need);
                    
                    // Energy is current energy plus clicked energy minus the cost, capped at
                    // ENERGY_MAX. Example: 40 + 3 - 10 = 33, and with ENERGY_MAX 30 the stored
                    // value is 30. There is no lower clamp here.
                    int new_energy = (int) UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ENERGY") + _click_energy - energy_need;                    
                    new_energy = (int) Math.min(new_energy,UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ENERGY_MAX"));

                    Skill.skill_object_set_value("ENERGY", new_energy);

                    out.put("energy", new_energy);
                    
                    // Failed run: some items were not found. Only the money clicked up in the
                    // round is paid. The snapshot of user_room is taken as is, because this
                    // branch never changes it.
                    if (_missing_items > 0) {
                    	out.put("user_room", user_room.copy());
                        Log.v("FIN_ROOM", "Not everything find");
                        // Only clicked and super-clicked money is paid, and money_add is reported
                        // as 0.
                        user_make_payment_game_money(_click_money + _sq_click_money, _room_data.isCellarRoom());
                        out.put("money_add", 0);                        
                        // Each missing item costs MISSING_ITEMS_PENALTY experience. Experience
                        // changes only when the clicked experience covers the penalty. Example: 2
                        // missing items at a penalty of 5 give 10, so 15 clicked adds 5 to EXP.
                        int exp_del = _missing_items * SettingStorage.MISSING_ITEMS_PENALTY;
                        if (exp_del > _click_exp) {                          
                            exp_add -= exp_del - _click_exp;                            
                        } else {

                            int new_exp = (int) UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("EXP") + _click_exp - exp_del;
                            Skill.skill_object_set_value("EXP", new_exp);

                        }
                                                
                        out.put("exp_exec_time", 0);
                        out.put("exp_mod", 0);
                        out.put("mode_id", _mode_id);
                        // Only the instrument goals built above are passed, because this path
                        // records no room, mode or level goals.
                        out.put("fin_quests", Quest.check_quest_fin(0, quest_update_goals));
                        out.put("room_data", _room_data);
                        out.put("result",DATA_OK);
              
                        // Releases SQLite memory and requests a collection before the result is
                        // delivered.
                        DataBaseHelper_v2.SQLiteMemoryRelease();
                        System.gc();
                        
						// The fail achievement counts once per failed run.
						AchievCommand.checkAchiev(AchievGoalData.GoalTypes.ROOM_FAIL.value,
                                "", 1);

						BaseCommand.success(out);

						// The dialog is posted to the UI thread because Android views must be
						// touched there, and this command does not assume it already runs there.
						LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogManager.getInstance().showDialog(DialogManager.DIALOG_FINISH_ROOM, out,
										DialogManager.ShowPolicy.getDefaultEnqueuePolicy(),false);
							}
						});
                        
                    } else {
                        // The follow-up mode is computed from the room's realId, and it is used
                        // unless an active phenomenon chooses a mode.
                        int next_mode_id = Room.get_next_mode_id(_room_data.realId, _mode_id);
                        int phenomen_id = 0;
                        if (user_room != null) {
                            user_room.lastModeId = _mode_id;
                            // A stored minTime of 0 means no time has been recorded yet, so the
                            // first successful time is always taken. After that only faster times
                            // replace it.
                            if (user_room.minTime == 0 || _exec_time < user_room.minTime)
                                user_room.minTime = _exec_time;
                            if (user_room.phenomenonId != 0) {
                            	phenomen_id = user_room.phenomenonId;
                            	// While a phenomenon is active, the next mode is picked uniformly
                            	// at random from the phenomenon's special modes when a list exists
                            	// for it. Otherwise the regular next mode is used.
                            	ArrayList<PhenomenonSModeData> smode_list = (ArrayList<PhenomenonSModeData>) PhenomenonSModeData.PhenomenonSModeStorage.get().listByIndex(phenomen_id);
		            			if(smode_list != null) {
		    	            		Random rand = new Random() ;
		    	            		PhenomenonSModeData smode = smode_list.get(rand.nextInt(smode_list.size()));
		    	            		user_room._nextModeId = smode.modeTypeId;
		    	            	} else {
		    	            		user_room._nextModeId = next_mode_id;		    	            		
		    	            	}
                                // Finishing the room removes the phenomenon: the quest goal is
                                // counted, any removal bonus is applied and stored under
                                // phenomenon_del_bonus, and the step counter is set one past
                                // totalCount. For example, totalCount 7 gives 8.
                                Quest.quest_update_goal("PHENOMENON_DEL", user_room.phenomenonId, 1);
                                FenomenData phenomenon = RoomDataStorage.getFenomen(user_room.phenomenonId);
                                if (phenomenon != null && phenomenon.delBonusId != 0)
                                    out.put("phenomenon_del_bonus", Bonus.bonus_apply(phenomenon.delBonusId));
                                user_room.phenomenonId = 0;
                                user_room.lastPhenomenonStep = user_room.totalCount + 1;
                            } else {
                                user_room._nextModeId = next_mode_id;
                            }
                        } else {
                            // The first completion of a room creates its user-room record with
                            // this run's mode and time as the starting values.
                            user_room = new UserRoomData(_room_data.id);
                            user_room.lastModeId = _mode_id;
                            user_room.minTime = _exec_time;
                            user_room._nextModeId = next_mode_id;
                        }
                        // The per-mode skills are looked up by mode code and kept as strings. They
                        // are parsed back to int where the money, experience and drop formulas use
                        // them.
                        HashMap<String,String> mode_bonus=new HashMap<String,String>();
                        mode_bonus.put("exp", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MODE_" + mode.code + "_EXP_MOD")));
                        mode_bonus.put("money", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MODE_" + mode.code + "_MONEY_MOD")));
                        mode_bonus.put("drop", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MODE_" + mode.code + "_DROP_MOD")));
                        mode_bonus.put("energy", String.valueOf(UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MODE_" + mode.code + "_ENERGY_MOD")));

                        // The default profession is used when no friend is helping or the friend
                        // has no profession. Its value and multiplier feed the drop, money and
                        // experience formulas.
                        FriendProfessionData friendProfession = FriendProfessionData.getDummyProfession();
                        UserSocialInfoData helpingFreind = null;

                        // Cellar rooms read the helping friend from the cellar scene and other
                        // rooms read it from the map scene, so only the friend in the matching
                        // scene counts.
                        if(!_room_data.isCellarRoom()) {
                             // Проверка от вылета.
                            if (GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend() != null) {
                                helpingFreind = GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend();
                            }

                        }
                        else if (_room_data.isCellarRoom()) {
                            if(GameObjectManager.get().getCellarGameObject().friendWalkerManager.getHelpingFriend() != null) {
                                helpingFreind = GameObjectManager.get().getCellarGameObject().friendWalkerManager.getHelpingFriend();
                            }
                        }

                        if (helpingFreind != null) {
                            friendProfession = helpingFreind.getProfession();
                             if(friendProfession == null ) {
                                 friendProfession = FriendProfessionData.getDummyProfession();
                              }
                        }
                                                
                        // Drop chance adds the mode drop skill, ROOM_DROP_CHANCE and the
                        // profession value, capped at 100. Example: 10 + 80 + 20 = 110 becomes
                        // 100. No lower bound is applied.
                        int drop_chance_mod = Integer.parseInt(mode_bonus.get("drop")) + (int)UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_DROP_CHANCE");
                        drop_chance_mod += friendProfession.getValue();

                        drop_chance_mod = Math.min(drop_chance_mod, 100);
                        HashMap<String,Integer> bonus_params=new HashMap<String,Integer>();
                        bonus_params.put("etime", _exec_time);
                        bonus_params.put("drop_chance_mod", drop_chance_mod);
                        if (user_room.helperId > 0)  //Пока хелпер надо удалить always
                            user_room.helperId = 0;

                        // Cellar rooms use the BASEMENT variants of both money skills.
                        long moneyModP = _room_data.isCellarRoom() ? InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT", 0) : InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP", 0);
                        int money_mod = (int)(_room_data.isCellarRoom() ? InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0) : InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD", 0)) ;
                        // money_mod sums the flat room skill, a percentage of moneyMax, the mode
                        // money skill, and the mode's percentage of money_add plus its absolute
                        // part. Example: moneyMax 50 with modP 10 adds 5.
                        money_mod += (int) Math.ceil(room_master_level.moneyMax * moneyModP / 100.0);
                        money_mod += Integer.parseInt(mode_bonus.get("money"));
                        money_mod += Math.ceil(mode.moneyMod * money_add / 100) + mode.moneyModAbs;


                        // The profession multiplier is applied only after the mode percentage was
                        // taken from the unmultiplied money_add, and it does not scale money_mod.
                        money_add = (int) (money_add * friendProfession.getMultiplier());


                        // The amount paid also includes both kinds of click money. The value
                        // reported in money_add is the rest of what was paid.
                        user_make_payment_game_money((_click_money + _sq_click_money + money_add + money_mod), _room_data.isCellarRoom());
                        out.put("money_add", money_add+money_mod);

                            // Clicked experience is added back so the base equals the level's full
                            // exp. The mode percentage (exp_mod2) is taken from that sum before
                            // the profession multiplier. Example: expMod 10 on 100 adds 10 plus
                            // expModAbs.
                            exp_add += _click_exp;
                            int exp_mod1 = 0;
                            int exp_mod2 = (int) Math.ceil(mode.expMod * exp_add / 100) + mode.expModAbs;
                            // Cellar rooms use the enlightenment modifiers read from the
                            // inventory, while other rooms use the ROOM_EXP skills.
                            int exp_mod3 = _room_data.isCellarRoom() ? (int) InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0) : (int) UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ROOM_EXP_MOD") ;
                            long expModP = _room_data.isCellarRoom() ? InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP", 0) : InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP", 0) ;
                            exp_mod3 += (int) Math.ceil(room_master_level.exp * expModP / 100.0);
                            int exp_mod4 = Integer.parseInt(mode_bonus.get("exp"));
                            int exp_mod5 = 0;
                                                        
                            exp_add = (int) (exp_add * friendProfession.getMultiplier());

                            // The modifiers are added after the multiplier, so the profession
                            // scales only the base experience.
                            exp_add += exp_mod1 + exp_mod2 + exp_mod3 + exp_mod4 + exp_mod5;
                    		// In the cellar, experience goes to enlightenment and the level-up
                    		// check runs against the enlightenment level. Other rooms write the
                    		// EXP skill and check the normal level. exp_exec_time always reports
                    		// exp_mod1, which is 0 here.
                    		if (_room_data.isCellarRoom()){
                                int new_exp = (int) UserStorage.getLevelManager().getEnlightExp() + exp_add;
                                out.put("levelup", LevelUpCommand.userLevelUpEnlight(new_exp, UserStorage.getLevelManager().getEnlightLevel()));
                                out.put("exp_exec_time", exp_mod1);
                                out.put("exp_mod", exp_mod2);
                            }
                            else {
                                int new_exp = (int) UserSkillData.UserSkillStorage.get().getSkillValue("EXP") + exp_add ;                              
                                Skill.skill_object_set_value("EXP", new_exp);
                                out.put("levelup", LevelUpCommand.userLevelUp(new_exp, UserStorage.getLevel()));
                                out.put("exp_exec_time", exp_mod1);
                                out.put("exp_mod", exp_mod2);
                            }
                                // The snapshot is taken before Room.user_room_execute runs, so the
                                // dialog sees the room as it stood before that call.
                                out.put("user_room", user_room.copy());

                        // The master-level bonuses are copied only when the execute result
                        // contains them, so absent keys stay absent in out.
                        HashMap<String,Object> res = Room.user_room_execute(user_room, room_master_level, bonus_params);
                         if(res.containsKey("ml_bonus")) {
                            	out.put("ml_bonus", res.get("ml_bonus"));                       
                        }
                        if(res.containsKey("new_ml_bonus")) {
                        	out.put("new_ml_bonus", res.get("new_ml_bonus"));                       
                        }
                        
                        // The ROOM_ML goal reads masterLevel after user_room_execute, so any level
                        // change made by that call is counted.
                        quest_update_goals.add("ROOM_ML", user_room.roomId, user_room.masterLevel);
                        quest_update_goals.add("ROOM_MODE", user_room.roomId, _mode_id);
                        quest_update_goals.add("ROOM_MODE_TYPE", _mode_id, 1);
                                                
                        // The room is saved after execute so that its changes and this run's time
                        // and mode persist together.
                        user_room_save(user_room);
                        
                        out.put("room_bonus", Bonus.bonus_apply(room.bonusId, bonus_params));
                        
                        // A mode bonus id of 0 or less means the mode has no bonus.
                        if (room_mode.bonusId > 0) {
                            out.put("mode_bonus", Bonus.bonus_apply(room_mode.bonusId, bonus_params));
                        }                        
                        HashMap<String,Integer> params=new HashMap<String,Integer>();
                		params.put("room_id", room.id);
                		params.put("from_room", 1);
                		params.put("phenomenon_id", phenomen_id);
                		params.put("mode_id", _mode_id);
                		// The quest drop is always reported as a list, which is empty when no
                		// artifacts were added.
                		HashMap<String,Object> quest_drop = Quest.quest_drop(params,1);
                        if(quest_drop.containsKey("artifacts_add"))
                        	out.put("quest_drop", quest_drop.get("artifacts_add"));
                        else
                        	out.put("quest_drop", new ArrayList<Object>());
                        
                        // The fixed bonus is applied only when both lookups return null.
                        if(InventoryStorage.getItem(4960) == null && UserRoomStorage.get().itemByUniqueIndex(0, Integer.valueOf(755)) == null) {
                            out.put("tutorial_bonus", Bonus.bonus_apply(209,bonus_params));
                        }
                        
                        FloorData floorData = FloorData.FloorStorage.get().getData(_room_data.floor_id);
                        // Floor bonuses are granted only once the user's level reaches the floor's
                        // needLevel.
                        if(floorData != null && floorData.needLevel <= UserStorage.getLevel()) {
	                        if(floorData.roomBonusId > 0) {
	                            out.put("event_bonus", Bonus.bonus_apply(floorData.roomBonusId));
	                        }
	                        if(floorData.commonBonusId > 0) {
	                            out.put("common_bonus", Bonus.bonus_apply(floorData.commonBonusId));
	                        }
                        
                        }
                        // Each bonus that was applied is turned into inventory, and its entry in
                        // out is replaced by what was actually added. Keys that were never set are
                        // skipped.
                        String[] bonuses = {"new_ml_bonus","ml_bonus","room_bonus","tutorial_bonus","event_bonus","common_bonus","mode_bonus","phenomenon_del_bonus"};
                        for(String s : bonuses) {
                            HashMap<String,Object> bonusHash = (HashMap<String, Object>) out.get(s);
                            if(bonusHash != null) {
                                InventoryCollection invUpdate = new InventoryCollection(bonusHash);
                                invUpdate.addToInventory(false);
                                out.put(s, invUpdate.getAdded());
                            }
                        }
                        
                        // Room goals are counted before new and finished quests are checked, so
                        // this run can complete or unlock quests.
                        Quest.quest_update_goal("ROOM", room.id, 1);
                        Quest.quest_update_goal("RANDOM_ROOM", room.id, 1);
                        Quest.quest_update_goal("ROOM_RANDOM", 0, 1);
                        out.put("new_quests", Quest.check_quest_start());
                        out.put("fin_quests", Quest.check_quest_fin(0 , quest_update_goals));
                        out.put("phenomenon_drop", Phenomenon.phenomenon_drop());
                        AchievCommand.checkAchiev(AchievGoalData.GoalTypes.ROOM_MODE_COMPLETE.value, _mode_id + "");
                        AchievCommand.checkAchiev(AchievGoalData.GoalTypes.ROOM_COMPLETE.value, "");
                        
                        // The used-items record is reset for the next run.
                        InventoryStorage.usedItems = new HashMap<>();
                        // The same map object is stored, so the keys put into out after this line
                        // are visible through finishRoomCommandResult as well.
                        LiquidStorage.finishRoomCommandResult = out;

                        out.put("method", "room_fin");
     
                        out.put("room_data", _room_data);
                        out.put("room_id_recovery",  room.id);
                        out.put("mode_id",_mode_id);
                        out.put("total_items", totalItem); //Количество искомых предметов.
                        out.put("finding_items", findingItem); //Сколько из них найдено.
                        out.put("monsters_update", Monster.monster_generate(false,0));

						out.put("result",DATA_OK);

						// The result is delivered before sound stops, the preloader hides and the
						// dialog is queued.
						BaseCommand.success(out);

                        SoundManager.stop(true);

						PreloaderBubble.showBubble(false);

						LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogManager.getInstance().showDialog(DialogManager.DIALOG_FINISH_ROOM, out,
										DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
							}
						});
                    }
                }
            }
        }
        
	}

    /**
     * Persists the user room through the shared storage.
     */
    private static void user_room_save(UserRoomData user_room) {
    	UserRoomStorage.get().save(user_room);
    }

    /**
     * The cellar flag selects both the payment type passed to User.user_make_payment and the
     * currency label reported with the same amount.
     */
    private static void user_make_payment_game_money(int amount, boolean isCellarRoom) {
        User.user_make_payment(isCellarRoom ? 3 : 1, amount);
        UserStorage.sendDevToDevMoneyEarned(isCellarRoom ? "SILVER" : "GOLD" , amount);
    }

}
