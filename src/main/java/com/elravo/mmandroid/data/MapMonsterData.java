/*
 * Represents one monster placed on a map. It is built either from explicit values or from a
 * database row, and then resolved by monster id to its MonsterData template through
 * MonsterStorage. Bits in flags mark whether it belongs to the friend, outdoor or cellar map.
 * isInUseOnMap decides visibility by checking, in order, the template's content block, expiry,
 * time window, level and enlightenment ranges, a required item, and required quests. These checks
 * read the other user's storage or the own user's storage depending on onFriendMap. isInUseOnMap
 * dereferences the template, so it expects the lookup to have found one.
 */
package com.elravo.mmandroid.data;

import android.database.Cursor;

import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.utils.MiscFuncs;

public class MapMonsterData extends AbstractDatas.IntKeyStorageData {

    public Long dTime = 0l;
    public long ctime = 0;
    public int flags = 0;
    public int _hp = 0;
    private int _monsterDataId = 0;


    private MonsterData _monsterData = null;

    public boolean onFriendMap = false;
    private boolean onOutdoorMap = false;

    public int fromUserID = 0;
    public int fromUserMonsterID = 0;

    public MapMonsterData(int monsterId, int flags, int hp, long dtime, long ctime) {
        this._monsterDataId = monsterId;

        this.flags = flags;
        this._hp = hp;
        this.dTime = dtime;
        this.ctime = ctime;

        // Both booleans are derived once from flags at construction.
        onFriendMap = (flags & Monster.MONSTER_FLAG_SHOW_ANOTHER) != 0;
        onOutdoorMap = (flags & Monster.MONSTER_FLAG_SHOW_OUTDOOR) != 0;

        setMonsterData();
    }

    /**
     * Columns are looked up by name, so the query must include every column read here.
     */
    public MapMonsterData(Cursor mapMonsterCursor) {
        super();

        this.dTime = mapMonsterCursor.getLong(mapMonsterCursor.getColumnIndex("dtime"));
        this.ctime = mapMonsterCursor.getLong(mapMonsterCursor.getColumnIndex("ctime"));
        this.flags = mapMonsterCursor.getInt(mapMonsterCursor.getColumnIndex("flags"));
        onFriendMap = (flags & Monster.MONSTER_FLAG_SHOW_ANOTHER) != 0;
        onOutdoorMap = (flags & Monster.MONSTER_FLAG_SHOW_OUTDOOR) != 0;
        this._hp = mapMonsterCursor.getInt(mapMonsterCursor.getColumnIndex("hp"));
        this._monsterDataId = mapMonsterCursor.getInt(mapMonsterCursor.getColumnIndex("monster_id"));

        this.fromUserID = mapMonsterCursor.getInt(mapMonsterCursor.getColumnIndex("from_user_id"));
        this.fromUserMonsterID = mapMonsterCursor.getInt(mapMonsterCursor.getColumnIndex("from_user_monster_id"));

        if (this.onFriendMap && this.dTime != 0 && dTime > MiscFuncs.getSystemTime()) {

        }

        setMonsterData();
    }

    /**
     * Re-reads flags on each call, so it reflects any later change to the public flags field.
     */
    public boolean isOnOutdoorMap() {
        return (flags & Monster.MONSTER_FLAG_SHOW_OUTDOOR) != 0;
    }

    public boolean isOnCellarMap() {
        return (flags & Monster.MONSTER_FLAG_SHOW_CELLAR) != 0;
    }

    /**
     * Returns whether the monster should be shown. The argument tells whether the map being viewed
     * belongs to another player.
     */
    public boolean isInUseOnMap(boolean isOtherPlayerMap) {
        if (this._monsterData.blockContentGroup) {
            return false;
        }

    	// A friend-map monster disappears once dTime is in the past; a dTime of 0 also counts as
    	// past.
    	if (onFriendMap && this.dTime < MiscFuncs.getSystemTime()) {
            return false;
        }

        // A value of 0 or less disables this bound, and likewise for toTime below.
        if (_monsterData.fromTime > 0 && _monsterData.fromTime > MiscFuncs.getSystemTime()) {
            return false;
        }

        if (_monsterData.toTime > 0 && _monsterData.toTime < MiscFuncs.getSystemTime()) {
            return false;
        }

        int userLevel = -1;
        if (onFriendMap) {
            userLevel = OtherUserStorage.level;
        } else {
            userLevel = UserStorage.getLevel();
        }

        // A levelMax of 0 means no cap; with levelMax 10 and user level 12 the monster is hidden.
        if (_monsterData.levelMax > 0 && _monsterData.levelMax < userLevel) {
            return false;
        }

        if (_monsterData.level > userLevel) {
            return false;
        }

        // The enlightenment level always comes from the own user, even for friend-map monsters.
        int enlightLevel = UserStorage.getLevelManager().getEnlightLevel();

        if (_monsterData.levelMaxEnlight > 0 && _monsterData.levelMaxEnlight < enlightLevel) {
            return false;
        }

        if (_monsterData.levelEnlight > enlightLevel) {
            return false;
        }


        boolean isDependingMonster = false;


        // A monster gated on an item, or on a quest below, counts as depending on progress, which
        // lets it appear on another player's map.
        if (_monsterData.showArtikulId > 0) {
            InventoryData invItem;

            if (onFriendMap) {
                invItem = OtherUserStorage.getItem(_monsterData.showArtikulId);
            } else {
                invItem = InventoryStorage.getItem(_monsterData.showArtikulId);
            }

            if (invItem == null || invItem.getCnt() == 0) {
                return false;
            }
            isDependingMonster = true;
        }

        if (this._monsterData.showStartQuest > 0) {

            UserQuestData startQuest;
            if (onFriendMap) {
                startQuest = OtherUserStorage.getUserQuest(this._monsterData.showStartQuest);
            } else {
                startQuest = QuestsStorage.getUserQuest(this._monsterData.showStartQuest);
            }


                // Because && binds tighter than ||, the monster is hidden when the quest is
                // missing or its status is neither START nor REWARD.
                if (startQuest == null || startQuest.status != QuestData.QUEST_STATUS_START && startQuest.status != QuestData.QUEST_STATUS_REWARD)
                    return false;

                isDependingMonster = true;


        }

        if (this._monsterData.showFinQuest > 0) {
            UserQuestData finQuest;
            if (onFriendMap) {
                finQuest = OtherUserStorage.getUserQuest(this._monsterData.showFinQuest);
            } else {
                finQuest = QuestsStorage.getUserQuest(this._monsterData.showFinQuest);
            }
            if (finQuest == null || finQuest.status != QuestData.QUEST_STATUS_FIN)
                return false;

            isDependingMonster = true;
        }


        // A monster that came from the player whose map is being viewed is also allowed there.
        if (isOtherPlayerMap && onFriendMap == false && fromUserID == OtherUserStorage.id) {
            isDependingMonster = true;
        }

        if (isOtherPlayerMap == true && onFriendMap == true) {
            return false;
        }

        // On the own map this is always true. On another player's map only depending monsters
        // pass, since friend-map monsters were already rejected just above.
        return !isOtherPlayerMap || onFriendMap || isDependingMonster;

    }

    private void setMonsterData() {
        this._monsterData = MonsterStorage.getMonsterDataById(this.getMonsterDataId());
    }

    public MonsterData getMonsterData() {
        return this._monsterData;
    }

    public int getHp() {
        return this._hp;
    }

    public int getId() {
        return this.id;
    }

    public int getMonsterDataId() {
        return _monsterDataId;
    }

}
