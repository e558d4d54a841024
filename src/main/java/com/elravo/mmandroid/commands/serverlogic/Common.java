/*
 * Gives command logic static helpers: the deprecated make_hash family turns lists of row maps into
 * lookups keyed by one field, the in_former overloads join values into a quoted, delimited string,
 * and paramsToStr renders a map as text. It also builds an optional SQL condition from the
 * production setting and appends a skill's current state to a level-up list. Four static integer
 * sets are shared by all callers for the life of the process.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.dataex.UserSkillData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Common {
    
    final public static int v_prod = 0;
    final public static int sn_flags = 0;
    
    /**
     * These sets are static and mutable, so anything added stays visible to every caller of Common
     * until it is removed.
     */
    static public Set<Integer> common_artifacts = new HashSet();
    static public Set<Integer> common_artifacts_update = new HashSet();
    static public Set<Integer> common_user_quests = new HashSet();
    static public Set<Integer> common_user_quests_update = new HashSet();
    
    /**
     * Groups rows by the value of field id: rows {t=a},{t=b},{t=a} with id t give {a=[row1,row3],
     * b=[row2]}, keeping input order within each group. The value is cast to String, so a
     * non-String value throws ClassCastException.
     */
    @Deprecated
    public static <T> HashMap<String, ArrayList<HashMap<String, T>>> make_hash_with_group(ArrayList<HashMap<String, T>> arr, String id, boolean group) {
        HashMap<String, ArrayList<HashMap<String, T>>> res = new HashMap<String, ArrayList<HashMap<String, T>>>();
        for (HashMap<String, T> item : arr) {
            if (group) {
                if (!res.containsKey(item.get(id))) {
                    res.put((String) item.get(id), new ArrayList<HashMap<String, T>>());
                }
                res.get(item.get(id)).add(item);
            }
        }
        return res;
    }

    /**
     * When two rows share the same id value the later row replaces the earlier one, and rows
     * without the field end up under the null key.
     */
    @Deprecated
    public static <T> HashMap<String, HashMap<String, T>> make_hash_simple(ArrayList<HashMap<String, T>> arr, String id) {
        HashMap<String, HashMap<String, T>> res = new HashMap<String, HashMap<String, T>>();
        for (HashMap<String, T> item : arr) {
            res.put((String) item.get(id), item);
        }
        return res;
    }

    @Deprecated
    public static Map<String, HashMap<String, String>> make_hash( List<HashMap<String, String>> arr, String key_name) {
        return make_hash( arr, key_name, false);
    }    

    @Deprecated
    public static HashMap<String, HashMap<String, String>> make_hash(List<HashMap<String, String>> arr, String key_name, boolean group) {
        HashMap<String, HashMap<String, String>> ret = new HashMap<String, HashMap<String, String>>();
        for(HashMap<String, String> item: arr) {
            ret.put(item.get(key_name), item);
        }    
        return ret;
    }

    /**
     * The value type depends on group: true maps each key to an ArrayList of every matching row,
     * false maps it to the last matching row, so callers must cast each value to match the flag
     * they passed.
     */
    @Deprecated
    public static HashMap<String, Object> make_hash_real(List<HashMap<String, String>> arr, String key_name, boolean group) {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        for(HashMap<String, String> item: arr) {
            if (group) {
                if (!ret.containsKey(item.get(key_name))) {
                    ret.put(item.get(key_name), new ArrayList<HashMap<String, String>>());
                }
                ((ArrayList<HashMap<String, String>>) ret.get(item.get(key_name))).add(item);
            }
            else {
                ret.put(item.get(key_name), item);
            }
            
        }    
        return ret;
    }
    
    /**
     * Pairs two fields of each row, e.g. rows {k=a,v=1},{k=b,v=2} with keyName k and valName v
     * give {a=1,b=2}; a duplicate key keeps the last value and an absent field gives null.
     */
    @Deprecated
    public static HashMap<String, String> get_hash(List<HashMap<String, String>> list, String keyName, String valName) {
        HashMap<String, String> ret = new HashMap<String, String>();
        for (HashMap<String, String> item : list) {
            ret.put(item.get(keyName), item.get(valName));
        }
        return ret;        
    }
    
    @Deprecated
    public static HashMap<String, String> get_hash_from_object(List<HashMap<String, Object>> list, String keyName, String valName) {
        HashMap<String, String> ret = new HashMap<String, String>();
        for (HashMap<String, Object> item : list) {
            ret.put((String) item.get(keyName), (String) item.get(valName));
        }
        return ret;        
    }

    /**
     * Quotes each row's id field and joins them: ids 3 and 7 with delim "," give '3','7', and an
     * empty list gives an empty string.
     */
    public static String in_former(ArrayList<HashMap<String, String>> list, String delim) {
        StringBuilder sb = new StringBuilder();
        // Empty for the first pass and delim afterwards, so no separator appears before the first
        // value or after the last.
        String loopDelim = "";
        for (HashMap<String, String> map : list) {
            sb.append(loopDelim);
            sb.append("'");
            sb.append(map.get("id"));
            sb.append("'");            
            loopDelim = delim;
        }
        return sb.toString();
    }
    
    /**
     * The separator is always a comma, and the order is HashMap iteration order rather than
     * insertion order.
     */
    public static String in_former(HashMap<String, String> map) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for (String key : map.keySet()) {
            sb.append(loopDelim);
            sb.append("'");
            sb.append(key);
            sb.append("'");            
            loopDelim = ",";
        }
        return sb.toString();
    }    

    public static String in_former(ArrayList<String> array, String key, String delim) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for (String item : array) {
            sb.append(loopDelim);
            sb.append("'");
            sb.append(item);
            sb.append("'");            
            loopDelim = delim;
        }
        return sb.toString();
    }
    public static String in_former(Set<String> array, String delim) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for (String item : array) {
            sb.append(loopDelim);
            sb.append("'");
            sb.append(item);
            sb.append("'");
            loopDelim = delim;
        }
        return sb.toString();
    }

    /**
     * Writes every entry as key = value followed by a comma and space, so {a=1} gives "a = 1, "
     * with the separator trailing, and an empty map gives an empty string.
     */
    public static String paramsToStr(HashMap<String, String> param) {
        StringBuilder sb = new StringBuilder();
        for (String key : param.keySet()) {
            sb.append(key);
            sb.append(" = ");
            sb.append(param.get(key));
            sb.append(", ");
        }
        return sb.toString();
    }
    
    static public StringBuilder paramsToStrB(HashMap<String, String> param) {
        StringBuilder sb = new StringBuilder();
        for (String key : param.keySet()) {
            sb.append(key);
            sb.append(" = ");
            sb.append(param.get(key));
            sb.append(", ");
        }
        return sb;
    }
        

    
    /**
     * Returns " (v_prod > 0) " when SettingStorage.V_PROD differs from v_prod, which is 0, and an
     * empty string otherwise; the padding spaces let the fragment be concatenated as is.
     */
    static public String common_sn_sql() {
        return (SettingStorage.V_PROD != Common.v_prod)?" (v_prod > 0) ":""; 
    }
    
    /**
     * Reads the skill with artifact effects applied from the shared storage and appends its id,
     * its current value narrowed to int and the change narrowed to int; a long change outside the
     * int range wraps.
     */
    static public void addSkill(ArrayList<LevelUpCommand.SkillData> skills, String skillId, long value_change) {
        UserSkillData d = UserSkillData.UserSkillStorage.get().getSkillWithArtifacts(skillId);
        skills.add(new LevelUpCommand.SkillData(d.skillId, (int) d.value, (int) value_change));
    }

}
