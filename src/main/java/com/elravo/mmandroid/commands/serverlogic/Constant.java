/*
 * Declares shared constants and nothing else: numeric status codes and money types, string keys
 * for skills, table names, fixed ids and advert provider names. It has no methods or state, and
 * other code reads these values directly.
 */
package com.elravo.mmandroid.commands.serverlogic;

public class Constant {
    /**
     * Status codes: 1 marks success and every other value an error kind; the values run 0 through
     * 8 and then 10, so a new code needs a number not already taken.
     */
    public static final int DATA_OK = 1;  
    public static final int DATA_ERROR = 0;
    public static final int DATA_ERROR_AUTH = 2;
    public static final int DATA_ERROR_AUTH_NO_USER = 3;
    public static final int DATA_ERROR_AUTH_USER_EXISTS = 4;
    public static final int DATA_ERROR_LOAD_HANDLER = 5; 
    public static final int DATA_ERROR_LOCK = 6;   
    public static final int DATA_ERROR_COMMON_ACTION_ERROR = 7;
    public static final int DATA_ERROR_REQUEST = 8;   
    public static final int DATA_ERROR_LIMIT = 10;   
    
    /**
     * Money type ids 1 to 3 are plain ints, so nothing but care keeps them distinct.
     */
    public static final int MONEY_TYPE_GAME = 1;
    public static final int MONEY_TYPE_REAL = 2;
    public static final int MONEY_TYPE_GAME_SEREBRO = 3;      
    

    /**
     * For energy skills the string value, not the constant name, is the key. Most values drop the
     * SKILL_ prefix, but SKILL_ENERGY_LIGHT_RESTORE_T keeps it, and the other three light keys use
     * LIGHT rather than ENERGY_LIGHT.
     */
    public static final String SKILL_BASE_ENERGY_RESTORE_T = "BASE_ENERGY_RESTORE_T";
    public static final String SKILL_BASE_ENERGY_MAX = "BASE_ENERGY_MAX";
    public static final String SKILL_ENERGY = "ENERGY";
    public static final String SKILL_ENERGY_MAX = "ENERGY_MAX";
    public static final String SKILL_ENERGY_MAX_MOD = "ENERGY_MAX_MOD";
    public static final String SKILL_ENERGY_MAX_MODP = "ENERGY_MAX_MODP";
    public static final String SKILL_ENERGY_RESTORE_T = "ENERGY_RESTORE_T";
    public static final String SKILL_ENERGY_RESTORE_T_MOD = "ENERGY_RESTORE_T_MOD";
    public static final String SKILL_ENERGY_RESTORE_T_MODP = "ENERGY_RESTORE_T_MODP";
    public static final String SKILL_ENERGY_UPTIME = "ENERGY_UPTIME";
    static public final String SKILL_ENERGY_LIGHT = "LIGHT";
    static public final String SKILL_ENERGY_LIGHT_MAX = "LIGHT_MAX";
    static public final String SKILL_ENERGY_LIGHT_UPTIME = "LIGHT_UPTIME";    
    static public final String SKILL_ENERGY_LIGHT_RESTORE_T = "SKILL_ENERGY_LIGHT_RESTORE_T";

    /**
     * Endurance keys mirror the first ten energy keys one to one: base restore time and max,
     * current, max with MOD and MODP, restore time with MOD and MODP, and uptime.
     */
    public static final String SKILL_BASE_ENDURANCE_RESTORE_T = "BASE_ENDURANCE_RESTORE_T";
    public static final String SKILL_BASE_ENDURANCE_MAX = "BASE_ENDURANCE_MAX";
    public static final String SKILL_ENDURANCE = "ENDURANCE";
    public static final String SKILL_ENDURANCE_MAX = "ENDURANCE_MAX";
    public static final String SKILL_ENDURANCE_MAX_MOD = "ENDURANCE_MAX_MOD";
    public static final String SKILL_ENDURANCE_MAX_MODP = "ENDURANCE_MAX_MODP";
    public static final String SKILL_ENDURANCE_RESTORE_T = "ENDURANCE_RESTORE_T";
    public static final String SKILL_ENDURANCE_RESTORE_T_MOD = "ENDURANCE_RESTORE_T_MOD";
    public static final String SKILL_ENDURANCE_RESTORE_T_MODP = "ENDURANCE_RESTORE_T_MODP";
    public static final String SKILL_ENDURANCE_UPTIME = "ENDURANCE_UPTIME";

    /**
     * Several values differ from their names: SKILL_EVENT1_REAL_MONEY_BOUGHT holds
     * SKILL_REAL_MONEY_BOUGHT_EVENT and SKILL_ENLIGHT_EXP holds ENLIGHTENMENT, so match stored
     * keys by value, not by name.
     */
    public static final String SKILL_EVENT1_PRIZE_LEVEL = "SKILL_EVENT1_PRIZE_LEVEL";
    public static final String SKILL_EVENT1_REAL_MONEY_BOUGHT = "SKILL_REAL_MONEY_BOUGHT_EVENT";
    public static final String SKILL_EXP = "EXP";
    public static final String SKILL_ENLIGHT_LEVEL = "ENLIGHTENMENT_LEVEL";
    public static final String SKILL_ENLIGHT_EXP = "ENLIGHTENMENT";

    /**
     * SKILL_REAL_CHEST_KEY_COUNT and SKILL_REAL_CHEST_KEY hold REAL_KEY_COUNT and REAL_KEY without
     * the CHEST word, while SKILL_TENT_TIME_OPEN and SKILL_TENT_STAMINA keep the SKILL_ prefix in
     * their values.
     */
    public static final String SKILL_REAL_CHEST_KEY_COUNT = "REAL_KEY_COUNT";
    public static final String SKILL_REAL_CHEST_KEY = "REAL_KEY";
    public static final String SKILL_REPUTATION = "REPUTATION";
    public static final String SKILL_MONSTER_DROP_CHANCE = "MONSTER_DROP_CHANCE";
    public static final String SKILL_MONEY_SEREBRO = "MONEY_SEREBRO";
    public static final String SKILL_TENT_TIME_OPEN = "SKILL_TENT_TIME_OPEN";   
    public static final String SKILL_CHEST_OPEN_PRICE = "CHEST_OPEN_PRICE";
    public static final String SKILL_COLLECTION_EXP_ADD = "COLLECTION_EXP_ADD";
    public static final String SKILL_COLLECTION_ENERGY_ADD = "COLLECTION_ENERGY_ADD";
    public static final String SKILL_COLLECTION_ENDURANCE_ADD = "COLLECTION_ENDURANCE_ADD";
    public static final String SKILL_COLLECTION_MONEY_ADD = "COLLECTION_MONEY_ADD";
    public static final String SKILL_IMP_STAGE = "IMP_STAGE";
    public static final String SKILL_IMP_FLOOR = "IMP_FLOOR";
    public static final String SKILL_IMP_KILL_CHANCE = "IMP_KILL_CHANCE";
    public static final String SKILL_FRIEND_FREE_COUNT = "FRIEND_FREE_COUNT";
    public static final String SKILL_FRIEND_FREE_TIME = "FRIEND_FREE_TIME";
    public static final String SKILL_FRIEND_VISIT_COUNT = "FRIEND_VISIT_COUNT";
    public static final String SKILL_FRIEND_VISIT_TIME = "FRIEND_VISIT_TIME";
    static public final String SKILL_TENT_STAMINA = "SKILL_TENT_STAMINA";
    /**
     * SKILL_PHENOMENON_ID holds PHENOMENON and SKILL_PHENOMENON_CHANCE holds
     * PHENOMENON_PERCENTAGE.
     */
    static public final String SKILL_PHENOMENON_ID = "PHENOMENON";
    static public final String SKILL_PHENOMENON_QUANTITY = "PHENOMENON_QUANTITY"; 
    static public final String SKILL_PHENOMENON_CHANCE = "PHENOMENON_PERCENTAGE"; 
    
    /**
     * In this block every value equals its constant name minus the SKILL_ prefix, and most boss
     * and map modifiers come as a MOD and MODP pair, with the boss damage ones further split by W1
     * and W2.
     */
    static public final String SKILL_ROOM_ENERGY_NEED_MOD = "ROOM_ENERGY_NEED_MOD";
    static public final String SKILL_BOSS_DAMAGE_MOD = "BOSS_DAMAGE_MOD";
    static public final String SKILL_BOSS_W1_DAMAGE_MOD = "BOSS_W1_DAMAGE_MOD";
    static public final String SKILL_BOSS_W2_DAMAGE_MOD = "BOSS_W2_DAMAGE_MOD";
    static public final String SKILL_BOSS_DAMAGE_MODP = "BOSS_DAMAGE_MODP";
    static public final String SKILL_BOSS_W1_DAMAGE_MODP = "BOSS_W1_DAMAGE_MODP";
    static public final String SKILL_BOSS_W2_DAMAGE_MODP = "BOSS_W2_DAMAGE_MODP";
    static public final String SKILL_BOSS_HIT_LIMIT_MOD = "BOSS_HIT_LIMIT_MOD";
    static public final String SKILL_BOSS_HIT_LIMIT_MODP = "BOSS_HIT_LIMIT_MODP";
    static public final String SKILL_BOSS_WEAPON_COOLDOWN_MOD = "BOSS_WEAPON_COOLDOWN_MOD";
    static public final String SKILL_BOSS_WEAPON_COOLDOWN_MODP = "BOSS_WEAPON_COOLDOWN_MODP";
    static public final String SKILL_FRIEND_DEAL_TIMEOUT_MOD = "FRIEND_DEAL_TIMEOUT_MOD";
    static public final String SKILL_BANK_MULT_BLOCK = "BANK_MULT_BLOCK";
    static public final String SKILL_MAP_OBJECT_TIME_MOD = "MAP_OBJECT_TIME_MOD";
    static public final String SKILL_MAP_OBJECT_TIME_MODP = "MAP_OBJECT_TIME_MODP";
    static public final String SKILL_DROP_CHANCE = "DROP_CHANCE";

    static public final String TABLE_USER_SKILLS = "user_skills";
    public static final int USER_ID = 2;

    static public final int TUTORIAL_ROOM_BONUS_ID = 209;
    /**
     * QUEST_GOAL_MONSTER_DEL holds MONSTER_DEL, its name without the QUEST_GOAL_ prefix.
     */
    static public final String QUEST_GOAL_MONSTER_DEL = "MONSTER_DEL";

    static public final String TABLE_USERS = "users";
    static public final String ADVERT_ADCOLONY = "Adcolony";
    static public final String ADVERT_SPONSORPAY = "Sponsorpay";
    
    public static final String OBJECT_CLASS_ARTIFACT = "ARTIFACT";
    
    /**
     * ERROR holds the lowercase word error, unlike the upper-case keys above.
     */
    public static final String ERROR = "error";
    
}
