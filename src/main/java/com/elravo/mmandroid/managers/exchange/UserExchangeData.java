/*
 * Stores, for each exchange offer, how many times the user has made it and when the last cooldown
 * started, in a user table read and written through AbstractIntKeyUserStorageCommon. The storage
 * constructor publishes itself as the shared instance, so get() returns null until it has been
 * built with a database. ExchangeWindow calls startCooldown after each exchange and speedUp after
 * a confirmed payment.
 */
package com.elravo.mmandroid.managers.exchange;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;
import com.elravo.mmandroid.utils.MiscFuncs;

public class UserExchangeData extends AbstractDatas.IntKeyStorageData {
    public int exchangeItemId;
    public long timeChange;
    public int countChange;

    public static class UserExchangeDataStorage extends AbstractIntKeyUserStorageCommon<UserExchangeData> {
        private static UserExchangeDataStorage _instance = null;

        public static UserExchangeDataStorage get() {
            return _instance;
        }

        public UserExchangeDataStorage(SQLiteDatabase db) {
            super(db, StorageManager.USER_TABLES.USER_EXCHANGE.tableName, StorageManager.USER_TABLES.USER_EXCHANGE.objId, StorageManager.USER_TABLES.USER_EXCHANGE.numFields);
            
            _instance = this;
            // Index 0 is keyed by exchangeItemId, and getUserExchangeData looks records up through
            // it by offer id.
            AbstractIndexes.IAbstractIndex[] objIndex = {new AbstractIndexes.HashedUniqueIntIndex<UserExchangeData>() {
                @Override
                public Integer getIndexKey(UserExchangeData obj) {
                    return obj.exchangeItemId;
                }
            }};
            indexes = objIndex;
        }

        @Override
        protected UserExchangeData fillData() {
            UserExchangeData data = new UserExchangeData();

            // Fields are read in the same order in which fillSaveData writes them into cv[0] to
            // cv[2]. Changing one order without the other mixes up the columns.
            data.exchangeItemId = getIntField();
            data.timeChange = getLongField();
            data.countChange = getIntField();

            return data;
        }

        @Override
        protected boolean fillSaveData(UserExchangeData data, ContentValues cv[]) {
            super.fillSaveData(data, cv);
            cv[0].put("value", data.exchangeItemId);
            cv[1].put("value", data.timeChange);
            cv[2].put("value", data.countChange);

            return true;
        }

        public UserExchangeData getUserExchangeData(int exchangeItemId) {
            return get().itemByUniqueIndex(0, exchangeItemId);
        }

        /**
         * Counts an exchange; returns true if a cooldown was started, false if the exchange limit is reached.
         */
        public boolean startCooldown(ExchangeData.ExchangeItemData selectedExchangeData) {
            boolean result = false;
            UserExchangeData data = getUserExchangeData(selectedExchangeData.id);
            if (data == null) {
                data = new UserExchangeData();
                data.exchangeItemId = selectedExchangeData.id;
                data.countChange = 0;
                data.timeChange = 0;
            }
            // Example with exchangeCnt 3: the first and second exchanges leave countChange at 1
            // and 2, stamp timeChange and return true. The third reaches 3, keeps the old
            // timeChange and returns false.
            data.countChange++;
            if (data.countChange >= selectedExchangeData.exchangeCnt) {
                save(data);
            } else {
                data.timeChange = MiscFuncs.getSystemTime();
                save(data);
                result = true;
            }
            return result;
        }

        /**
         * Resets timeChange to 0 without touching countChange, and only when a record exists and
         * the current exchange still lists this offer id. The return value tells the caller
         * whether to charge.
         */
        public boolean speedUp(ExchangeData.ExchangeItemData selectedExchangeData) {
            boolean result = false;
            UserExchangeData data = getUserExchangeData(selectedExchangeData.id);
            if (data != null) {
                ExchangeData.ExchangeItemData exchangeData = ExchangeManager.get().getEnchangeData().items.get(selectedExchangeData.id);
                if (exchangeData != null) {
                    data.timeChange = 0;
                    save(data);
                    result = true;
                }
            }
            return result;
        }
    }
}
