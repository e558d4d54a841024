/*
 * Banishes a map monster, for the local player or for another player's map, and delivers the
 * outcome to a listener. Each call removes one hp, or all remaining hp when isKillAll is set. The
 * monster is deleted when its hp reaches zero, or at once when its definition has no hp. Energy
 * and endurance are checked before any state changes. After that the code updates statistics,
 * charges artifacts, energy and endurance, applies bonuses and quests, removes the monster from
 * storage and regenerates monsters. Sprites of deleted monsters are queued in a static list and
 * detached later on the engine update thread.
 */
package com.elravo.mmandroid.commands;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MapMonsterData;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.data.MonsterDelNeedData;
import com.elravo.mmandroid.data.MonsterStatisticsData;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.FloorData;
import com.elravo.mmandroid.dataex.MonsterStatStorage;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.dataex.UserMonsterStorage;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.callmonsters.MonsterCallManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.entity.Entity;

public class MonsterBanishCommand extends BaseCommand {

    /**
     * Set from options on every call. Without a listener, sendResult delivers nothing, not even
     * errors.
     */
    private BaseCommandListener listener = null;

    /**
     * Shared by all instances: addDeletedMonsterSprite adds to it and detachMonsters empties it.
     */
    private static ArrayList<Entity> deletedMonsters = new ArrayList<Entity>();

    @Override
    protected void behavior(Context context, final HashMap<String, Object> options) {
        listener = options.containsKey("listener") ? (BaseCommandListener) options.get("listener") : null;
        Integer user_monster_id = (Integer) options.get("user_monster_id");
        boolean isKillAll = false;
        if (options.containsKey("isKillAll")) {
            isKillAll = (Boolean) (options.get("isKillAll"));
        }

        boolean isOther = LiquidStorage.isOtherPlayer();
        // Multiplier for artifact costs. It stays 1 unless a kill-all hit clears the remaining hp.
        int hpKilled = 1;

        HashMap<String, Object> out = new HashMap<String, Object>();

        MapMonsterData user_monster = isOther ? OtherUserStorage.getMonsterStorage().getData(user_monster_id) : UserMonsterStorage.get().getData(user_monster_id);
        if (user_monster == null) {
            Log.e("MonsterBanishCommand|behavior", "Monster in map not found?! user_monster_id = " + user_monster_id);
            out.put("error", "Monster in map not found?! user_monster_id = " + user_monster_id);
            sendResult(out, true);
            return;
        }
        int monster_id = user_monster.getMonsterDataId();
        MonsterData monster = MonsterStorage.getMonsterDataById(monster_id);
        if (monster == null) {
            out.put("error", "srv_error_monster_not_found");
            sendResult(out, true);
            return;
        }
        Log.e("MonsterBanish|behavior", "rowId=" + monster_id + " user_monster_id=" + user_monster_id);

        ArrayList<MonsterDelNeedData> needs = monster.delNeeds;

        int energy;
        // On the cellar map the cost is checked against, and later taken from, the energy
        // manager's light energy instead of normal energy.
        if(LiquidStorage.isOnCellarMap()) {
           energy = (int)UserStorage.getEnergyManager().getEnergyLight();
        } else {
           energy = UserStorage.getEnergy();
        }
        int monster_hp = monster.hp;

        int user_monster_hp = user_monster._hp;

        int monster_need_energy = monster.needEnergy;
        // A kill-all pays for every remaining hp. With needEnergy 2 and 3 hp left, the check and
        // the deduction use 6. Monsters with no hp pay the base cost once.
        if ((monster_hp > 0) && isKillAll) {
            monster_need_energy *= user_monster_hp;
        }

        // A cost of 0 or less skips the check, and the deduction below is skipped too.
        if ((monster_need_energy > 0) && (monster_need_energy > energy)) {
            Log.e("MonsterBanishCommand|behavior", "Energy for banish not found monster_id = " + monster_id);
            out.put("error", "Energy for banish not found monster_id = " + monster_id);

            sendResult(out, true);
            return;
        }

        int endurance = UserStorage.getEndurance();
        int monster_need_endurance = monster.needEndurance;
        if ((monster_hp > 0) && isKillAll) {
            monster_need_endurance *= user_monster_hp;
        }
        if ((monster_need_endurance > 0) && (monster_need_endurance > endurance)) {
            Log.e("MonsterBanishCommand|behavior", "Endurance for banish not found monster_id = " + monster_id);
            out.put("error", "Endurance for banish not found monster_id = " + monster_id);

            sendResult(out, true);
            return;
        }

        boolean monster_delete = true;
        boolean user_monster_update = false;

        // On another player's map, a monster still at full hp is left untouched: no hp change and
        // no deletion. Costs and bonuses below still apply.
        if (monster_hp > 0) {
            if (monster_hp == user_monster._hp && isOther) {
                monster_delete = false;
            } else {
                if (user_monster._hp > 0) {
                    int hp;
                    if (isKillAll) {
                        hpKilled = user_monster._hp;
                        hp = 0;
                    } else {
                        // Single hit: hp 3 becomes 2 and the monster is only updated; hp 1 becomes
                        // 0 and it is deleted. If stored hp is already 0, nothing is saved and the
                        // deletion goes ahead.
                        hp = Math.max(0, user_monster._hp - 1);
                    }
                    user_monster._hp = hp;
                    user_monster.dTime = 0L;
                    UserMonsterStorage.get().save(user_monster);
                    user_monster_update = true;

                    if (hp > 0) {
                        monster_delete = false;
                    }
                }
            }
        }
        if (monster_delete) {
            UserSettingsData.UserSettingsStorage.get().monsterKilled();

            // Kill statistics are kept per monster id. An existing row gets cnt incremented and
            // ctime refreshed; the first kill creates a row with cnt 1.
            MonsterStatisticsData stat = MonsterStatStorage.get().itemByUniqueIndex(monster.id);
            // Reaching createCnt is only logged here, and the count below is still updated.
            if ((stat != null) && (monster.createCnt > 0) && (stat.cnt >= monster.createCnt)) {
                Log.e("MonsterBanishCommand", "can not delete this monster any more");
            }
            if (stat != null) {
                stat.ctime = MiscFuncs.getSystemTime();
                stat.cnt += 1;
                MonsterStatStorage.get().save(stat);
            } else {
                MonsterStatisticsData statUpdate = new MonsterStatisticsData();
                statUpdate.monsterId = monster.id.intValue();
                statUpdate.ctime = MiscFuncs.getSystemTime();
                statUpdate.cnt = 1;
                MonsterStatStorage.get().save(statUpdate);
            }
        }
        // artifacts_del goes into the response before it is filled, so the key is present even
        // when nothing is removed.
        HashMap<Integer, InventoryData> artifacts_del = new HashMap<Integer, InventoryData>();
        out.put("artifacts_del", artifacts_del);

        // In kill-all mode each artifact cost is multiplied by hpKilled: needArtikulCnt 2 with 3
        // hp cleared removes 6.
        if ((monster.needArtikulId > 0) && (monster.needArtikulCnt > 0)) {
            if (isKillAll) {
                artifacts_del.putAll(Artifact.artifact_remove(monster.needArtikulId, monster.needArtikulCnt * hpKilled, 3));
            } else {
                artifacts_del.putAll(Artifact.artifact_remove(monster.needArtikulId, monster.needArtikulCnt, 3));
            }
        }

        for (MonsterDelNeedData need : needs) {
            if ((need.artikulId > 0) && (need.count > 0)) {
                if (isKillAll) {
                    artifacts_del.putAll(Artifact.artifact_remove(need.artikulId, need.count * hpKilled, 3));
                } else {
                    artifacts_del.putAll(Artifact.artifact_remove(need.artikulId, need.count, 3));
                }
            }
        }
        // Uses the already scaled cost and the same cellar or normal energy source that was
        // checked above.
        if (monster_need_energy > 0) {
           if(LiquidStorage.isOnCellarMap()) {
              UserStorage.getEnergyManager().addEnergy(-monster_need_energy);
           } else {
              UserStorage.doAddEnergy(-monster_need_energy);
           }
        }
        if (monster_need_endurance > 0) {
            // Deducts from the endurance value read before the check, with the result clamped at
            // 0.
            UserStorage.setEndurance(Math.max(endurance - monster_need_endurance, 0));
        }

        // The drop bonus applies only when the monster is deleted. The MONSTER_DROP_CHANCE skill
        // value is capped at 100 and passed to bonus_apply as drop_chance_mod.
        if ((monster.delBonusId > 0) && monster_delete) {
            Log.d("SKILL", "UserSkillStorage.get().itemByUniqueIndex(Constant.SKILL_MONSTER_DROP_CHANCE).value="+UserSkillData.UserSkillStorage.get().itemByUniqueIndex("MONSTER_DROP_CHANCE").value);
            int drop_chance_mod = Math.min((int) UserSkillData.UserSkillStorage.get().itemByUniqueIndex("MONSTER_DROP_CHANCE").value, 100);
            
            HashMap<String, Integer> bonus_params = new HashMap<String, Integer>();
            bonus_params.put("drop_chance_mod", drop_chance_mod);
            
            out.put("monster_del_bonus", Bonus.bonus_apply(monster.delBonusId, bonus_params));
        }

        FloorData floorData = FloorData.FloorStorage.get().getData(monster.floor_id);
        // Floor bonuses are applied on every hit, not only on deletion, provided the user's level
        // reaches the floor's needLevel.
        if (floorData != null && floorData.needLevel <= UserStorage.getLevel()) {
            if (floorData.monsterBonusId > 0) {
                out.put("event_bonus", Bonus.bonus_apply(floorData.monsterBonusId));
            }
            if (floorData.commonBonusId > 0) {
                out.put("common_bonus", Bonus.bonus_apply(floorData.commonBonusId));
            }
        }
        // Type-based quest drops, quest goals and achievements run only when the monster has a
        // positive typeId. The per-monster and any-monster goals run on every deletion.
        if (monster_delete) {
            if (monster.typeId > 0) {
                HashMap<String, Integer> params = new HashMap<String, Integer>();
                params.put("monster_type_id", monster.typeId);
                out.put("quest_drop", Quest.quest_drop(params, 1));
                Quest.quest_update_goal("MONSTER_TYPE_DEL", monster.typeId, 1);
                AchievCommand.checkAchiev(AchievGoalData.GoalTypes.MONSTER_DEFEAT.value, monster.typeId + "");
            }

            Quest.quest_update_goal("MONSTER_DEL", monster.id.intValue(), 1);
            Quest.quest_update_goal("MONSTER_DEL_ANY", 0, 1);
            if (isOther) {
                OtherUserStorage.getMonsterStorage().remove(user_monster_id);
            } else {
                // A global monster is removed from both the outdoor and the cellar storage.
                if (monster.isOutdoor() || monster.isGlobal()) {
                    OtherUserStorage.getOutdoorMonsterStorage().remove(user_monster_id);
                }

                if (monster.isCellar() || monster.isGlobal()) {
                    OtherUserStorage.getCellarMonsterStorage().remove(user_monster_id);
                }
            }

            UserMonsterStorage.get().remove(user_monster_id);
        }
        // Notified on every hit, whether or not the monster was deleted.
        MonsterCallManager.get().banishMonster(monster.id.intValue());

        if (monster_delete) {
            UserEventGoalData.UserEventGoalStorage.get().updateGoal("MONSTER", monster.id.intValue(), 1);
        }
        out.put("monsters_update", Monster.monster_generate(isOther, monster_id));

        // The banished monster is appended to the del or update list of monsters_update. When it
        // was neither deleted nor changed, it is appended to neither.
        String key = null;
        if (monster_delete) {
            key = "del";
        } else if (user_monster_update) {
            key = "update";
        }
        if (key != null) {
            HashMap<String, Object> updateMap = (HashMap<String, Object>) out.get("monsters_update");
            if (updateMap != null) {
                @SuppressWarnings("unchecked")
                ArrayList<MapMonsterData> updateList = (ArrayList<MapMonsterData>) updateMap.get(key);
                updateList.add(user_monster);
            }
        }
        sendResult(out, false);
    }

    /**
     * Runs on the current activity's UI thread. The listener is called first; success runs only
     * for non-errors, and events are committed in both cases.
     */
    private void sendResult(final HashMap<String, Object> out, final boolean isError) {
        if (listener != null) {
            LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listener.onFinish(out);
                    if (!isError) {
                        success(out);
                    }
                    GameEvents.commitEvents();
                }
            });
        }
    }

    public static void addDeletedMonsterSprite(Entity spriteMonster) {
        Log.e("addDeletedMonsterSprite", "deletedMonsters.size=" + deletedMonsters.size());
        deletedMonsters.add(spriteMonster);
    }

    /**
     * Detaching runs later on the engine's update thread rather than on the caller's thread. The
     * list is cleared only after every queued sprite has been detached.
     */
    public static void detachMonsters() {
        GameObjectManager.get().getEngine().runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                for (Entity s : deletedMonsters) {
                    s.detachSelf();
                }
                deletedMonsters.clear();
            }
        });
    }
}
