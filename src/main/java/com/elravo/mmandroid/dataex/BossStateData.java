/*
 * Describes the health stages of a boss, each with its own picture, replica and wall-post texts.
 * Rows of tboss_stages become records indexed by boss id. Records compare by hp in descending
 * order, so sorting puts the healthiest stage first. getStateBoss uses that order to find the
 * stage a given hp falls into.
 */
package com.elravo.mmandroid.dataex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BossStateData extends AbstractDatas.IntKeyStorageData implements Comparable<BossStateData> {
    /**
     * Not filled by the constructor, so it starts false.
     */
    public boolean alreadyPosted = false;
    public int tbossId;
    public int hp;
    public String picture;
    public String wallPostPicture;
    public String replica;
    public String wallPostText;
    public String wallPostWndText;

    public BossStateData(NodeCursor cursor) {
        tbossId = cursor.getInt("tboss_id");
        hp = cursor.getInt("hp");
        picture = cursor.getString("picture");
        wallPostPicture = cursor.getString("wp_picture");
        replica = cursor.getString("replica");
        wallPostText = cursor.getString("wp_text");
        wallPostWndText = cursor.getString("wp_wnd_text");
    }

    /**
     * Reversed order: the record with higher hp sorts earlier, so Collections.sort lists stages
     * from most to least hp. Equal hp returns 0.
     */
    @Override
    public int compareTo(BossStateData another) {
        if(hp < another.hp)
            return 1;
        else
        if(hp > another.hp)
            return -1;
        else
            return 0;
    }

    public static class BossStateStorage  extends AbstractIntKeyStorage<BossStateData> {
        public static final int INDEX_LIST_BY_BOSS_ID = 0;
        private static BossStateStorage instance;
        public static BossStateStorage get() {
            return instance;
        }
        public BossStateStorage() {
            super ("tboss_stages");
            instance = this;

            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedIntIndex<BossStateData>() {
                        @Override public Integer getIndexKey(BossStateData info) {
                            return info.tbossId;
                        }
                    },
            };

        }

        @Override
        protected BossStateData fillData(NodeCursor cursor) throws Exception {
            return new BossStateData(cursor);
        }


        /*****************************************************************
         * Получение данных для стадии здоровья босса
         *
         * @param tbossId
         * @param hp
         *****************************************************************/

        public BossStateData getStateBoss(int tbossId, int hp){
            BossStateData _state = null;
            // Reads through the static instance rather than this, so it depends on a storage
            // having been constructed.
            Collection<BossStateData> dataList = BossStateData.BossStateStorage.get().listByIndex(BossStateStorage.INDEX_LIST_BY_BOSS_ID, tbossId);
            ArrayList<BossStateData> dataArray = new ArrayList<BossStateData>();
            // If no list comes back for this boss, the result stays null.
            if(dataList != null){
                dataArray = new ArrayList<BossStateData>(dataList);

                // Стадии по убыванию здоровья
                Collections.sort(dataArray);
                // Highest-hp stage. An hp above its threshold matches no stage, and the method
                // returns null.
                _state = dataArray.get(0);

                if(hp <= _state.hp){
                    // Each stage covers hp in (next stage hp, own hp]. With stages 100, 60 and 30
                    // and hp 45, the loop moves to 60, then breaks at 30 because 45 > 30, so it
                    // returns the 60 stage. An hp of 20 runs off the end and returns the 30 stage.
                    for(int i = 1; i < dataArray.size(); i++){
                        BossStateData nextState = dataArray.get(i);
                        if(hp > nextState.hp && hp <= _state.hp){
                            break;
                        }
                        _state = nextState;
                    }
                } else {
                    _state = null;
                }
            }
            return _state;
        }

    }

}
