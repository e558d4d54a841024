/*
 * Describes floors loaded from the floors table. Each floor has a title, currency and energy type,
 * friend-help values, a linked event notice and a required level. It also holds three bonus ids:
 * for clearing a room, killing a monster and the floor as a whole. FloorStorage's getters look a
 * floor up with the given level as key and return 0 when nothing matches.
 */
package com.elravo.mmandroid.dataex;

public class FloorData extends AbstractDatas.IntKeyStorageData {
    public int currencyType;
    public String title;
    public String descr;
    public String energyType;
    public int friendHelpEmbolden; // Friend help embolden
    public int friendHelpHint; // Friend help hint
    public int snFlags; // SN flags


    public int roomBonusId; // Бонус за полностью очищенное помещение
    public int monsterBonusId; // Бонус за убийство монстра
    public int commonBonusId; // Общий бонус этажа

    public int eventId;

    public String skillId;

    public int needLevel;

    public FloorData(NodeCursor cursor) {
        title = cursor.getString("title");
        descr = cursor.getString("description");
        currencyType = cursor.getInt("currency_type");
        energyType = cursor.getString("energy_type");
        skillId = cursor.getString("skill_id");
        friendHelpEmbolden = cursor.getInt("friend_help_embolden");
        friendHelpHint = cursor.getInt("friend_help_hint");

        eventId = cursor.getInt("event_notice_id");

        // Column names differ from field names: room_drop, monster_drop and common_drop hold the
        // bonus ids.
        roomBonusId = cursor.getInt("room_drop");
        monsterBonusId = cursor.getInt("monster_drop");
        commonBonusId = cursor.getInt("common_drop");

        needLevel = cursor.getInt("need_level");
        snFlags = cursor.getInt("sn_flags");
    }

    public static class FloorStorage  extends AbstractIntKeyStorage<FloorData> {

        private static FloorStorage instance;
        public static FloorStorage get() {
            return instance;
        }

        public FloorStorage() {

            super ("floors");
            instance = this;
        }

        @Override
        protected FloorData fillData(NodeCursor cursor) throws Exception {
            return new FloorData(cursor);
        }

        // id на бонус в комнате
        public int getRoomEventBonusId(int level){
            // Goes through the static instance, so a FloorStorage must already exist. A missing
            // floor yields 0, the same as a row whose bonus id is 0.
            FloorData data = get().getData(level);
            return data != null ? data.roomBonusId : 0;
        }

        // id на бонус за монстра
        public int getMonsterEventBonusId(int level){
            FloorData data = get().getData(level);
            return data != null ? data.monsterBonusId : 0;
        }

        // id на бонус за этаж
        public int getCommonEventBonusId(int level){
            FloorData data = get().getData(level);
            return data != null ? data.commonBonusId : 0;
        }

    }
}
