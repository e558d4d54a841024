package com.elravo.mmandroid.dataex;

import java.util.HashMap;

/**
 * One row of the tboss table. The constructor copies each column into its field, and clanId is not
 * read from the row.
 */
public class BossData extends AbstractDatas.IntKeyStorageData {
    public int clanId;

    // Для расчёта модификаторов
    public int modifHitsPerDay = 0;

    public int instantKillPrice; // Стоимость моментального убийства



    public String title;
    public String description;
    public String actionType; // Тип действия босса ("attack" - для атаки, "strip" - раздеть, "cure" - лечить и т.д.)
    public String attackWndTitle; // Заголовок окна атаки
    public String replica; // Реплика
    public String picture; // Изображение босса

    // Изображение победы над боссом
    public String pictureVictory;
    public String pictureChoice;
    public String wndInvitePicture;


    public int hp; // Здоровье

    public int ttl; // Время существования босса
    public int hitsPerDay; // Лимит атак на босса за день
    public int createMapObjectId; // ИД объекта на карте после создания босса
    public int createBonusId; // ИД бонуса после создания босса
    public int joinHpMin; // Минимальный уровень здоровья для присоединения к нападению на босса
    public int joinUsersMax; // Максимальное количество игроков, которые могут присоединиться к бою
    public int joinRequestLimit; // Лимит на количество запросов о помощи в бою

    public int joinMapObjectId; // ИД объекта на карте после присоединения к бою

    public int hitMaxTimeout; // Максимальное время между ударами


    public BossData(NodeCursor cursor) {
        title = cursor.getString("title");
        description = cursor.getString("description");
        actionType = cursor.getString("action_type");
        attackWndTitle = cursor.getString("attack_wnd_title");
        replica = cursor.getString("replica");
        picture = cursor.getString("picture");
        pictureVictory = cursor.getString("picture_victory");
        pictureChoice = cursor.getString("picture_choice");
        wndInvitePicture = cursor.getString("wp_invite_picture");
        hp = cursor.getInt("hp");
        ttl = cursor.getInt("ttl");

        hitsPerDay = cursor.getInt("hits_per_day");
        createMapObjectId = cursor.getInt("create_map_object_id");
        createBonusId = cursor.getInt("create_bonus_id");
        joinHpMin = cursor.getInt("join_hp_min");
        joinUsersMax = cursor.getInt("join_users_max");
        joinRequestLimit = cursor.getInt("join_request_limit");
        joinMapObjectId = cursor.getInt("join_map_object_id");

        hitMaxTimeout = cursor.getInt("hit_max_timeout");

        instantKillPrice = cursor.getInt("instant_kill_price");
    }


    /**
     * Maps actionType to a short code; "attack" and any type not listed give an empty string.
     * actionType must be non-null, or equals throws.
     */
    public String getBossAction(){
        return actionType.equals("strip") ? "S" : actionType.equals("cure") ? "H" : actionType.equals("attack") ? "" : actionType.equals("change") ? "C" : actionType.equals("play") ? "P" : actionType.equals("change") ? "CH" : "";
    }


    /******************************************************************************************
     * Модификаторы.
     ******************************************************************************************/
    public void calculateModificators(HashMap<String,Integer> SkillsModifs){

        // Every key read here must be in the map, or unboxing null throws NullPointerException.
        // modifHitsPerDay gets only the extra hits on top of hitsPerDay, not a new total.
        int modifier;

        //Лимит ударов за день
        modifier = SkillsModifs.get("BOSS_HIT_LIMIT_MOD");

        // The percent part rounds up. For example, hitsPerDay 10 with BOSS_HIT_LIMIT_MODP 15 and
        // BOSS_HIT_LIMIT_MOD 2 gives 2 + ceil(1.5) = 4. Negative percents round toward zero.
        modifHitsPerDay = modifier + (int)Math.ceil( hitsPerDay * ((double)SkillsModifs.get("BOSS_HIT_LIMIT_MODP") * 0.01));
    }

    public static class BossStorage  extends AbstractIntKeyStorage<BossData> {
        public static final String PATH_TO_BOSS_PICTURES = "gfx/images/data/bosses/";
        public static final String PATH_TO_BOSS_PICTURES_WALL = "gfx/images/data/bosses/wall_posts/";
        /**
         * Set by the constructor, so get() returns null until a storage is built, and then the
         * most recently built one.
         */
        private static BossStorage instance;
        public static BossStorage get() {
            return instance;
        }
        public BossStorage() {
            super ("tboss");
            instance = this;
        }

        @Override
        protected BossData fillData(NodeCursor cursor) throws Exception {
            return new BossData(cursor);
        }
    }

}
