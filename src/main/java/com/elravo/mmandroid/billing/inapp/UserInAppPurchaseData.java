/*
 * Stores, per in-app offer type, when the offer was last shown, its product id and a level and
 * step, in a SQLite user table through the generic int-key user storage. fillData reads columns in
 * the order typeId, lastShowTime, productId, level, step, and fillSaveData writes maps[0] to
 * maps[4] in that same order, so the two must change together. The storage keeps a static
 * reference to the most recently constructed instance and indexes records uniquely by typeId.
 */
package com.elravo.mmandroid.billing.inapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;

public class UserInAppPurchaseData extends AbstractDatas.IntKeyStorageData
{
	public String productId;
	public int typeId;
	public long lastShowTime;
	
	public int level;
	public int step;

	public static class UserInAppPurchaseStorage extends AbstractIntKeyUserStorageCommon<UserInAppPurchaseData>
	{
		public static final int INDEX_UNIQUE_TYPE_ID = 0;
		private static UserInAppPurchaseStorage instance;
        /**
         * Returns null until a storage has been constructed.
         */
        public static UserInAppPurchaseStorage get() {return instance;}

		public UserInAppPurchaseStorage(SQLiteDatabase database)
		{
			super(database, StorageManager.USER_TABLES.USER_INAPP_PURCHASE.tableName, StorageManager.USER_TABLES.USER_INAPP_PURCHASE.objId, StorageManager.USER_TABLES.USER_INAPP_PURCHASE.numFields);

			// Each new storage replaces the static instance returned by get().
			instance = this;

			// Index slot INDEX_UNIQUE_TYPE_ID (0) keys records by typeId, so lookups expect one
			// record per offer type.
			indexes = new AbstractIndexes.IAbstractIndex[]
			{
				new AbstractIndexes.HashedUniqueIntIndex<UserInAppPurchaseData>()
				{
					@Override
					public Integer getIndexKey(UserInAppPurchaseData object)
					{
						return object.typeId;
					}
				}
			};
		}
		
		@Override
		protected UserInAppPurchaseData fillData() throws Exception
		{
			UserInAppPurchaseData object = new UserInAppPurchaseData();

			object.typeId = getIntField();
			object.lastShowTime = getLongField();
			object.productId = getStringField();

			object.level = getIntField();
			object.step = getIntField();

			return object;
		}

		@Override
		protected boolean fillSaveData(UserInAppPurchaseData object, ContentValues[] maps)
		{
			// The base class fills its own entries first; the fields below go into the next five
			// value maps.
			super.fillSaveData(object, maps);

			maps[0].put("value", object.typeId);
			maps[1].put("value", object.lastShowTime);
			maps[2].put("value", object.productId);

			maps[3].put("value", object.level);
			maps[4].put("value", object.step);

			return true;
		}
	}
}
