/*
 * Keeps an order id with its signed data and signature, persisted as rows of the user
 * payment-validate table with one field per column. Constructing the storage class registers it as
 * the shared instance and indexes records uniquely by order id.
 */
package com.elravo.mmandroid.billing;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;

public final class PaymentValidateData extends AbstractDatas.IntKeyStorageData {
    public String orderId;
    public String signedData;
    public String signature;

    public static final class PaymentValidateStorage extends AbstractIntKeyUserStorageCommon<PaymentValidateData> {
        private static PaymentValidateStorage instance;

        /**
         * Returns null until a PaymentValidateStorage has been constructed; each later
         * construction replaces the instance.
         */
        public static PaymentValidateStorage get() {
            return instance;
        }

        public PaymentValidateStorage(SQLiteDatabase db) {
            super(
                    db,
                    StorageManager.USER_TABLES.USER_PAYMENT_VALIDATE.tableName,
                    StorageManager.USER_TABLES.USER_PAYMENT_VALIDATE.objId,
                    StorageManager.USER_TABLES.USER_PAYMENT_VALIDATE.numFields
            );

            PaymentValidateStorage.instance = this;
            // A unique string index on orderId, so each order id maps to a single record.
            indexes = new AbstractIndexes.IAbstractIndex[] {
                    new AbstractIndexes.HashedUniqueStringIndex<PaymentValidateData>() {
                        @Override public String getIndexKey(PaymentValidateData iad) {
                            return iad.orderId;
                        }
                    }
            };
        }

        /**
         * Reads fields in the same order fillSaveData writes them: orderId, signedData, signature.
         */
        @Override protected PaymentValidateData fillData() throws Exception {
            PaymentValidateData item = new PaymentValidateData();
            item.orderId = getStringField();
            item.signedData = getStringField();
            item.signature = getStringField();
            return item;
        }

        /**
         * super.fillSaveData runs first; slots 0 to 2 then carry the three strings, matching the
         * read order in fillData.
         */
        @Override protected boolean fillSaveData(PaymentValidateData o, ContentValues[] cvs) {
            super.fillSaveData(o, cvs);
            cvs[0].put("value", o.orderId);
            cvs[1].put("value", o.signedData);
            cvs[2].put("value", o.signature);
            return true;
        }
    }
}
