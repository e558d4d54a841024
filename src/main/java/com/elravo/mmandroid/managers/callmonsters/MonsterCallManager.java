/*
 * Records how many of each monster the user has called, with one UserMonsterCallData row per
 * monster id kept in the shared UserMonsterCallStorage. callMonster checks the monster with
 * Monster.monster_check_params, then updates or creates its row, saves it and reports a
 * regenerated monster list through BaseCommand.success. banishMonster lowers a row by one and
 * deletes it at zero, and getMonsterCallCount reads it. Every method goes through
 * UserMonsterCallStorage.get(), so that storage must be constructed before any of them is called.
 */
package com.elravo.mmandroid.managers.callmonsters;

import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.data.MonsterStorage;

import java.util.HashMap;

public class MonsterCallManager {
    private static MonsterCallManager instance = null;

    public static MonsterCallManager get() {
        if (instance == null) {
            instance = new MonsterCallManager();
        }
        return instance;
    }

    private MonsterCallManager() {

    }

    /**
     * Replaces the stored count with count rather than adding to it.
     */
    public boolean callMonster(int monsterId, int count) {
        return callMonster(monsterId,count,false);
    }

    public boolean callMonster(int monsterId, int count, boolean add) {
        boolean result = false;
        MonsterData monsterData = MonsterStorage.getMonsterDataById(monsterId);
        boolean canCall = Monster.monster_check_params(monsterData, false, false);
        if (canCall) {
            UserMonsterCallData userData = UserMonsterCallData.UserMonsterCallStorage.get().getUserMonsterCallData(monsterId);
            // A missing row means the monster was never called or was banished down to zero, so a
            // fresh record with count 0 is built.
            if (userData == null) {
                userData = new UserMonsterCallData();
                userData.monsterId = monsterId;
            }
            // In replace mode the count is stored as given, with no cap.
            if (!add)
                userData.count = count;
            else {
                // For example, 3 already called plus 4 more with mapCnt 0 gives min(7, 5) = 5.
                int newCount = userData.count + count;
                // capped at the monster's map count, or 5 when none is set
                userData.count = Math.min(newCount, (monsterData.mapCnt > 0) ? monsterData.mapCnt : 5);
            }
            UserMonsterCallData.UserMonsterCallStorage.get().save(userData);
            HashMap<String, Object> out = new HashMap<String, Object>();
            out.put("monsters_update", Monster.monster_generate(false, 0));
            BaseCommand.success(out);
            result = true;
        }
        return result;
    }

    public void banishMonster(int monsterId) {
        UserMonsterCallData userData = UserMonsterCallData.UserMonsterCallStorage.get().getUserMonsterCallData(monsterId);
        if (userData != null) {
            userData.count--;
            // Removing the row at zero or below lets getMonsterCallCount report 0 through its null
            // case instead of keeping a zero or negative row.
            if (userData.count<=0) {
                UserMonsterCallData.UserMonsterCallStorage.get().remove(userData.id);
            }
            else {
                UserMonsterCallData.UserMonsterCallStorage.get().save(userData);
            }
        }
    }

    public int getMonsterCallCount(int monsterId) {
        UserMonsterCallData userData = UserMonsterCallData.UserMonsterCallStorage.get().getUserMonsterCallData(monsterId);
        return (userData!=null) ? userData.count : 0;
    }

}
