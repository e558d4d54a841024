package com.elravo.mmandroid.commands;

import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.dataex.UserQuestGoalData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Завершение квеста и покупка его целей
 */
public class QuestsCommands {

    /**
     * The server logic's quest_fin, with its items put into the inventory. Result 1.
     */
    public static HashMap<String, Object> quest_fin(int questId) {
        HashMap<String, Object> out = Quest.quest_fin(questId);

        BaseCommand.addToInventoryAndRemove(out);
        BaseCommand.success(out);
        out.put("result", 1);

        return out;
    }

    /**
     * Buys the given goals of the quest for their fin price in real money: each matching user goal
     * is closed, then the quest is checked for completion. Result 1, or 8 when a goal has no user
     * goal or the payment fails.
     */
    public static HashMap<String, Object> quest_goals_fin(int questId, ArrayList<Integer> goalIds) {
        HashMap<String, Object> out = new HashMap<String, Object>();
        out.put("result", 8);

        ArrayList<Integer> user_goal_ids = new ArrayList<Integer>();
        Collection<UserQuestGoalData> user_goals = Quest.user_quest_goal_list(questId);
        for (Integer goalId : goalIds) {
            QuestGoalData goal = QuestGoalData.QuestGoalDataStorage.get().getData(goalId);
            UserQuestGoalData user_goal = null;
            if (goal != null && user_goals != null) {
                for (UserQuestGoalData ug : user_goals) {
                    if (ug.goalType.equals(goal.goalType) && ug.value1 == goal.getArtikulId() && ug.value2 == goal.amount) {
                        user_goal = ug;
                        break;
                    }
                }
            }
            if (user_goal == null) {
                out.put("error", "цель не найдена");
                return out;
            }

            if (!User.user_make_payment(2, -goal.finPrice)) {
                out.put("error", "оплата не прошла");
                return out;
            }
            UserStorage.setRealMoney(UserStorage.getRealMoney() - goal.finPrice);

            user_goal.counter = user_goal.value2;
            user_goal.status = Quest.QUEST_GOAL_STATUS_FIN;
            Quest.user_quest_goal_save(user_goal);
            user_goal_ids.add(user_goal.id);
        }

        HashMap<String, ArrayList<Integer>> fin_quests = Quest.check_quest_fin(questId, null);
        fin_quests.get("user_quest_goals").addAll(user_goal_ids);
        out.put("fin_quests", fin_quests);
        out.put("method", "quest_goals_fin");

        BaseCommand.success(out);
        out.put("result", 1);

        return out;
    }
}
