/*
 * Loads rows of the tboss_needs table into BossNeedData records; fillData builds one record from
 * each cursor it is given. Each record holds a boss id from tboss, a requirement type and two
 * integer values. The storage constructor stores itself as the static instance that get() returns.
 */
package com.elravo.mmandroid.dataex;

public class BossNeedData extends AbstractDatas.IntKeyStorageData {

    public int tbossId;// ИД босса в таблице tboss
    public String typeId;// Тип требования

    public int value1;
    public int value2;


    public BossNeedData(NodeCursor cursor) {
        tbossId = cursor.getInt("tboss_id");
        typeId = cursor.getString("type_id");
        value1 = cursor.getInt("value1");
        value2 = cursor.getInt("value2");
    }

    public static class BossNeedStorage  extends AbstractIntKeyStorage<BossNeedData> {
        private static BossNeedStorage instance;
        public static BossNeedStorage get() {
            return instance;
        }
        public BossNeedStorage() {

            super ("tboss_needs");
            instance = this;
        }

        @Override
        protected BossNeedData fillData(NodeCursor cursor) throws Exception {
            return new BossNeedData(cursor);
        }
    }
}
