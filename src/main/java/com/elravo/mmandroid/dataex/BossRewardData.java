/*
 * Maps a boss and a rating to a reward. Rows of tboss_rewards become records indexed by boss id.
 * getRewardBonusId takes the first record for that boss whose rating range contains the rating and
 * returns its bonus items through Bonus.bonus_item_list. When no range matches, it falls back to a
 * fixed default bonus id.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.commands.serverlogic.Bonus;

import java.util.Collection;

public class BossRewardData  extends AbstractDatas.IntKeyStorageData {
    public int tbossId;
    public int ratingMin;
    public int ratingMax;
    public int bonusId;

    public BossRewardData(NodeCursor cursor) {
        tbossId = cursor.getInt("tboss_id");  //int

        ratingMin = cursor.getInt("rating_min"); //int
        ratingMax = cursor.getInt("rating_max"); //int

        bonusId = cursor.getInt("bonus_id");  //int
    }

    public static class BossRewardStorage  extends AbstractIntKeyStorage<BossRewardData> {
        /**
         * Position of the boss-id index in the indexes array built in the constructor; listByIndex
         * selects the index by this number.
         */
        public static final int INDEX_LIST_BY_TYPE_BOSS = 0;
        private static BossRewardStorage instance;
        public static BossRewardStorage get() { return instance; }
        public BossRewardStorage() {
            super ("tboss_rewards");
            instance = this;

            // A single hashed index keyed by tbossId, so one boss can have several rating bands.
            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedIntIndex<BossRewardData>() {
                        @Override public Integer getIndexKey(BossRewardData info) {
                            return info.tbossId;
                        }
                    },
            };
        }

        @Override
        protected BossRewardData fillData(NodeCursor cursor) throws Exception {
            return new BossRewardData(cursor);
        }

        // Вычисление бонуса
        public final Collection<BonusItemData> getRewardBonusId(int tBossId, int rating){
            Collection<BossRewardData> dataList = listByIndex(INDEX_LIST_BY_TYPE_BOSS, tBossId);
            for (BossRewardData info : dataList) {
                // Both ends of the range are inclusive: with min 10 and max 20, ratings 10 and 20
                // both match. If bands overlap, whichever record listByIndex yields first wins.
                if(info.ratingMin <= rating && rating <= info.ratingMax){
                    return Bonus.bonus_item_list(info.bonusId);
                }
            }
            // Бонус по умолчанию
            return Bonus.bonus_item_list(1639);
        }
    }

}
