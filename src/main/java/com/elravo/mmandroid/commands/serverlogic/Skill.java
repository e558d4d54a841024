/*
 * Reads and writes user skill values in UserSkillData.UserSkillStorage. The setter overloads all
 * end in the three-argument form: the int form widens to long, and the two-argument form sets an
 * absolute value.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;

import com.elravo.mmandroid.dataex.UserSkillData;

public class Skill {
    public static UserSkillData skill_object_get_user(String skill_id) {
        return UserSkillData.UserSkillStorage.get().itemByUniqueIndex(skill_id);
    }

    public static boolean skill_object_set_value(String skill_id, long value){
        return skill_object_set_value(skill_id, value, false);
    }


    public static boolean skill_object_set_value(String skill_id, int value){
        return skill_object_set_value(skill_id, value*1L);
    }

    /**
     * relative true adds value to the current one and false replaces it; a skill that is not found
     * is logged and gives false, otherwise the result of save is returned.
     */
    public static boolean skill_object_set_value(String skill_id, long value, boolean relative){
        boolean result = false;

        UserSkillData skill = UserSkillData.UserSkillStorage.get().getSkillWithArtifacts(skill_id);

        if(skill == null){
            Log.e("Skill.set_value", "Skill not found "+skill_id);
        }
        else{
            if(relative)
                skill.value += value;
            else
                skill.value = value;

            result = UserSkillData.UserSkillStorage.get().save(skill);
        }

        return result;
    }


}
