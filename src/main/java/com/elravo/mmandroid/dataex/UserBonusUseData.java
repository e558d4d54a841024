/*
 * Keeps a per-bonus count of how many times the user has used each bonus, stored through the
 * storage class below with a unique hash index on bonusId. addBonusUse looks a bonus up through
 * that index, creates a record at zero if there is none, increments it and saves it.
 * getBonusUseCount reports 0 for bonuses never used.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;

public class UserBonusUseData extends AbstractDatas.IntKeyStorageData
{
	public  int bonusId ;
	public  int countUsed;

	// ***********************************************************
	// User's Bonus Use Data Storage
	// ***********************************************************
	public static class UserBonusUseStorage extends AbstractIntKeyUserStorageCommon<UserBonusUseData>
	{
		/**
		 * Set by the constructor, so get() returns null until a storage has been constructed; a
		 * later construction replaces it.
		 */
		private static UserBonusUseStorage _instance = null;

		public static UserBonusUseStorage get()
		{
			return _instance;
		}

		@Override
		protected UserBonusUseData fillData() 
		{
			UserBonusUseData data = new UserBonusUseData();
			// Fields are read in the same order fillSaveData writes them (maps[0] = bonusId,
			// maps[1] = countUsed); the two methods must change together.
			data.bonusId = getIntField();
			data.countUsed = getIntField();
			return data;
		}
		
		  
		@Override
		protected boolean fillSaveData(UserBonusUseData object, ContentValues[] maps) 
		{
			super.fillSaveData(object, maps);
			maps[0].put("value", object.bonusId);
			maps[1].put("value", object.countUsed);
			 
			return true;
		}

		public UserBonusUseStorage(SQLiteDatabase database) 
		{
			super(database, StorageManager.USER_TABLES.USER_BONUS_USE.tableName, StorageManager.USER_TABLES.USER_BONUS_USE.objId, StorageManager.USER_TABLES.USER_BONUS_USE.numFields);
			_instance = this;
			 
			this.indexes = new IAbstractIndex [] 
		     {
		    	new HashedUniqueIntIndex<UserBonusUseData>()
		    	{
		    		@Override
		    		public Integer getIndexKey(UserBonusUseData object) 
		    		{
		    			return object.bonusId;
		    		}
		    	}
		    	
		    	
			};
		 	
		 
		}
		
		public UserBonusUseData getUserBonusData(int bonusId)
		{
			// Index 0 is the unique bonusId index built in the constructor; callers treat a null
			// result as "no record yet".
			return get().itemByUniqueIndex(0, bonusId);
		}
		
		public void addBonusUse(int bonusId)
		{
			UserBonusUseData userBonus = getUserBonusData(bonusId);
			if ( userBonus == null)
			{
				userBonus = new UserBonusUseData();
				userBonus.bonusId = bonusId;
				userBonus.countUsed = 0;
			}
			
			// Example: the first call for bonus 7 creates a record at 0, raises it to 1 and saves
			// it; the next call loads that record and saves 2.
			userBonus.countUsed++;
			save(userBonus);
		}
		
		public int getBonusUseCount(int bonusId)
		{
			UserBonusUseData userBonus = getUserBonusData(bonusId);
			if(userBonus == null)
				return 0;
			return userBonus.countUsed;
		}
		
	}
}
