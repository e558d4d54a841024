package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserQuestGoalData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;
import java.util.HashMap;

/**
 * Получение награды за выполненный квест
 */
public class RewardQuestCommand {

    /**
     * Takes what the quest asked to bring (the items of its ARTIFACT goals and finNeedMoney),
     * applies its bonus and closes it. The removed and the added items come back as lists under
     * "artifacts_del" and "artifacts_add", the bonus result under "bonus". Result stays 8, with
     * an empty bonus, when the quest is not waiting for its reward.
     */
    public static HashMap<String, Object> behavior(int questId) {
        HashMap<String, Object> out = new HashMap<String, Object>();
        out.put("result", 8);
        out.put("bonus", new HashMap<String, Object>());

        QuestData quest = Quest.quest_get(questId);
        UserQuestData uqd = Quest.user_quest_get(questId);
        if (quest == null || uqd == null || uqd.status != Quest.QUEST_STATUS_REWARD) {
            out.put("error", "квест не выполнен");
            return out;
        }

        // предметы, которые требовал квест, забираем
        HashMap<Integer, InventoryData> artifacts_del = new HashMap<Integer, InventoryData>();
        Collection<UserQuestGoalData> goals = Quest.user_quest_goal_list(questId);
        if (goals != null) {
            for (UserQuestGoalData goal : goals) {
                if (goal.goalType.equals(Quest.QUEST_GOAL_ARTIFACT)) {
                    HashMap<Integer, InventoryData> del = Artifact.artifact_remove(goal.value1, goal.value2, 3);
                    if (del != null) artifacts_del.putAll(del);
                }
            }
        }
        HashMap<String, Object> taken = new HashMap<String, Object>();
        taken.put("artifacts_del", artifacts_del);
        InventoryCollection invTaken = new InventoryCollection(taken);
        invTaken.addToInventory(false);

        if (quest.finNeedMoney > 0 && User.user_make_payment(1, -quest.finNeedMoney)) {
            UserStorage.addMoney(-quest.finNeedMoney);
        }

        // награда
        HashMap<String, Object> bonus = Bonus.bonus_apply(quest.bonus_id);
        InventoryCollection invGiven = new InventoryCollection(bonus);
        invGiven.addToInventory(false);

        uqd.status = Quest.QUEST_STATUS_FIN;
        uqd.eTime = MiscFuncs.getSystemTime();
        uqd.counter++;
        Quest.user_quest_save(uqd);

        out.put("bonus", bonus);
        out.put("artifacts_del", invTaken.mDeleted);
        out.put("artifacts_add", invGiven.pAdded);

        // закрытый квест может открыть следующие
        out.put("new_quests", Quest.check_quest_start());
        out.put("fin_quests", Quest.check_quest_fin(0, null));
        BaseCommand.success(out);
        out.put("result", 1);

        return out;
    }
}
