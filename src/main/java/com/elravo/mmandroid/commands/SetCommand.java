/*
 * Charges an artifact set: it removes the set's artifacts, adds the combined artifact and applies
 * the set bonus. Type 2 sets also lose any existing copies of the combined artifact first.
 * Collection skills then grant experience, money, energy and endurance, with energy and endurance
 * capped at their max skills. The result map goes through inventory handling, quest checks and
 * BaseCommand.success, and only the applied bonus is returned.
 */
package com.elravo.mmandroid.commands;

import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserSkillData;

import java.util.ArrayList;
import java.util.HashMap;

public class SetCommand {
    /**
     * Returns the applied set bonus, or null when the set is missing, has neither bonus nor
     * artifact, or has bonusId 0.
     */
    public static HashMap<String, Object> set_charge(int setId){

        final HashMap<String, Object> out = new  HashMap<String, Object>();

        // Stays null unless the set has a non-zero bonusId.
        HashMap<String, Object> bonus = null;

        SetData artifact_set = SetStorage.getSet(setId);
        if (artifact_set == null) {
            Log.e("SetCommand|set_charge", "Not found set in storage id = "+setId);
        }
        else if (artifact_set.bonusId==0 && artifact_set.artifactArtikulId==0) {
            // A set with neither bonus nor combined artifact changes nothing.
            Log.e("SetCommand|set_charge", "Not found bonus for set id = "+setId);
        }
        else {

            // Put into out before it is filled, so each later putAll shows in out.
            HashMap<Integer, InventoryData> artifacts_del = new HashMap<Integer, InventoryData>();
            out.put("artifacts_del", artifacts_del);

            ArrayList<Integer> artikul_list = ArtikulStorage.artikulsInSets(setId);
            for (Integer artikulId : artikul_list) {
                // Removes setCnt of each artikul in the set; results are merged by key, so a
                // repeated key keeps the last entry.
                artifacts_del.putAll(Artifact.artifact_remove(artikulId, ArtikulStorage.getArtikul(artikulId).setCnt, 3));
            }

            // для разряда (если в наборе есть)
            if (artifact_set.typeId == 2 && artifact_set.artifactArtikulId != 0) {
                // Type 2 sets remove each existing inventory entry of the combined artikul, one at
                // a time, before the new one is added.
                ArrayList<InventoryData> artifact_list = Artifact.artifactList(artifact_set.artifactArtikulId, false, 0);
                for (InventoryData artifact : artifact_list) {
                    artifacts_del.putAll(Artifact.artifact_remove(artifact.artikulId, 1, 0));
                }
            }


            // Создание артефакта склеенного
            HashMap<Integer, InventoryData> artifacts_add = new HashMap<Integer, InventoryData>();
            out.put("artifacts_add", artifacts_add);
            if (artifact_set.artifactArtikulId != 0) {
                // The combined artifact is added once.
                artifacts_add.putAll(Artifact.artifact_add(artifact_set.artifactArtikulId, 1));
            }

            // Бонус за набор
            if (artifact_set.bonusId != 0) {
                bonus = Bonus.bonus_apply(artifact_set.bonusId);
                out.put("bonus", bonus);
            }

            // Records the set charge for the user after items and bonus are handled.
            Artifact.user_set_update(setId, false, 1);

            // бонус опыта за коллекцию
            UserSkillData skill_ccollection_exp_add =
                    UserSkillData.UserSkillStorage.get().itemByUniqueIndex("COLLECTION_EXP_ADD");

            // Each collection skill is optional; a missing skill skips that reward.
            if (skill_ccollection_exp_add != null) {
                int add = skill_ccollection_exp_add.getValueWithArtifacts();

                // добавим опыта юзеру
                int new_exp = (int) (UserSkillData.UserSkillStorage.get().itemByUniqueIndex("EXP").value + add);

                // скилл опыт присваиваем и стучем на левелап
                Skill.skill_object_set_value("EXP", new_exp);

                // Level-up is checked against the EXP value just written.
                out.put("levelup", LevelUpCommand.userLevelUp(new_exp, UserStorage.getLevel()));
            }

            // бонус денег за коллекцию
            UserSkillData skill_collection_money_add =
                    UserSkillData.UserSkillStorage.get().itemByUniqueIndex("COLLECTION_MONEY_ADD");

            if (skill_collection_money_add != null) {
                int add = skill_collection_money_add.getValueWithArtifacts();

                // Money is paid only for a positive value, whereas experience, energy and
                // endurance are added without that check.
                if (add>0) {
                    // добавим денег юзеру
                    User.user_make_payment(1, add);
                    // Collection money is always reported as GOLD, matching payment type 1.
                    UserStorage.sendDevToDevMoneyEarned("GOLD", add);


                }
            }

            // бонус энергии за коллекцию
            UserSkillData skill_collection_energy_add =
                    UserSkillData.UserSkillStorage.get().itemByUniqueIndex("COLLECTION_ENERGY_ADD");

            if (skill_collection_energy_add != null) {
                int add = skill_collection_energy_add.getValueWithArtifacts();

                // проверка на то, чтоб энергии не приобиталось больше чем можно было иметь
                int new_energy = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENERGY").getValueWithArtifacts() + add;
                // Example: energy 95 plus 10 with ENERGY_MAX 100 gives 100.
                new_energy = Math.min(new_energy,
                        UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENERGY_MAX").getValueWithArtifacts());

                Skill.skill_object_set_value("ENERGY", new_energy);
                // The capped value is reported in the result.
                out.put("energy", new_energy);
            }


            // бонус выносливости за коллекцию
            UserSkillData skill_collection_endurance_add =
                    UserSkillData.UserSkillStorage.get().itemByUniqueIndex("COLLECTION_ENDURANCE_ADD");

            if (skill_collection_endurance_add != null) {
                int add = skill_collection_endurance_add.getValueWithArtifacts();

                // проверка на то, чтоб выносливости не приобиталось больше чем можно было иметь
                int new_endurance = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENDURANCE").getValueWithArtifacts() + add;
                // Capped the same way against ENDURANCE_MAX.
                new_endurance = Math.min(new_endurance,
                        UserSkillData.UserSkillStorage.get().itemByUniqueIndex("ENDURANCE_MAX").getValueWithArtifacts());

                Skill.skill_object_set_value("ENDURANCE", new_endurance);
                out.put("endurance", new_endurance);
            }

            // Processes artifacts_add and artifacts_del from out after every reward is set.
            BaseCommand.addToInventoryAndRemove(out);

            // Проверка текущего квеста
            Quest.QuestUpdateGoalData qugd = new Quest.QuestUpdateGoalData();
            // The SET_CHARGE goal is passed only to the completion check, after quest starts are
            // checked.
            qugd.add("SET_CHARGE", setId, 1);
            out.put("new_quests", Quest.check_quest_start());
            out.put("fin_quests", Quest.check_quest_fin(0, qugd));


            // Reports the full out map before the return below.
            BaseCommand.success(out);

            // After success, out is emptied. Callers receive only bonus, never this map.
            out.clear();
        }

        // Null when any of the three conditions above holds.
        return bonus;

    }
}
