/*
 * Stores each user taking part in a boss fight, with name, avatar, hit totals, times and status,
 * grouped by bossId through one non-unique index. UserBossData.updateUsers reads these rows to
 * find the current user by userId or by userName and takes hitDayCnt from the match. getPartners
 * maps a boss's partners by userId, and compareTo orders partners by hits, highest first.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;

import java.util.Collection;

public class UserBossPartnerData extends AbstractDatas.IntKeyStorageData implements Comparable<UserBossPartnerData>
{
	public  int   bossId = 0;
	public  int   tbossId = 0;
	public  int   userId = 0;
	public  int   hits = 0;
	/**
	 * The only string field; it is read and written at position 4 and compared by UserBossData to
	 * the current user's name.
	 */
	public  String   userName;
	public  int   userAvatar;
	
	public  long  cTime = 0;
	public  long  dTime = 0;
	public  int   status = 0;
	/**
	 * Copied into UserBossData.hitCount when this row belongs to the current user.
	 */
	public  int   hitDayCnt = 0;
	
	

	// ***********************************************************
	// User's boss partner Data Storage
	// ***********************************************************
	public static class UserBossPartnerStorage extends AbstractIntKeyUserStorageCommon<UserBossPartnerData>
	{
		private static UserBossPartnerStorage instance;
		
		/**
		 * Position of the bossId index in the indexes array.
		 */
		public final static int INDEX_LIST_BY_BOSS_ID   = 0;

		
		public static UserBossPartnerStorage get()
		{
			return instance;
		}

		public UserBossPartnerStorage(SQLiteDatabase database) 
		{
			super(database, StorageManager.USER_TABLES.USER_BOSS_PARTNER.tableName, StorageManager.USER_TABLES.USER_BOSS_PARTNER.objId, StorageManager.USER_TABLES.USER_BOSS_PARTNER.numFields);
			instance = this;

			this.indexes = new IAbstractIndex [] 
		     {
		    	new HashedIntIndex<UserBossPartnerData>()
		    	{
		    		@Override
		    		public Integer getIndexKey(UserBossPartnerData object) 
		    		{
		    			return object.bossId;
		    		}
		    	},
		    	
		    	
			};

		}

		@Override
		protected UserBossPartnerData fillData() throws Exception 
		{
			UserBossPartnerData object = new UserBossPartnerData();

			object.bossId = this.getIntField();
			object.tbossId = this.getIntField();
			object.userId = this.getIntField();
			object.hits = this.getIntField();
			// Position 4 is a string, read with getStringField and written at maps[4]; the
			// surrounding int and long reads must keep their order.
			object.userName = this.getStringField();
			object.userAvatar = this.getIntField();
			
			object.cTime = this.getLongField();
			object.dTime = this.getLongField();
			object.status = this.getIntField();
			object.hitDayCnt = this.getIntField();
			
			
			return object;
		}

		@Override
		protected boolean fillSaveData(UserBossPartnerData object, ContentValues[] maps) 
		{
			super.fillSaveData(object, maps);

			maps[0].put("value", object.bossId);
			maps[1].put("value", object.tbossId);
			maps[2].put("value", object.userId);
			maps[3].put("value", object.hits);
			maps[4].put("value", object.userName);
			maps[5].put("value", object.userAvatar);
			
			maps[6].put("value", object.cTime);
			maps[7].put("value", object.dTime);
			maps[8].put("value", object.status);
			maps[9].put("value", object.hitDayCnt);
			
			return true;
		}
		
		
		
		/**
		 * Keyed by userId, so a later row for the same user replaces an earlier one.
		 */
		public SparseArray<UserBossPartnerData> getPartners(int bossId)
		{
			Collection<UserBossPartnerData> usersByBoss = get().listByIndex(INDEX_LIST_BY_BOSS_ID, bossId);
			SparseArray<UserBossPartnerData> partners = new SparseArray<UserBossPartnerData>();
			
			for(UserBossPartnerData part: usersByBoss)
			{
				partners.put(part.userId, part);
			}
			
			return partners;
		}
	}

	/**
	 * Reversed comparison puts higher hit totals first: hits 10 against 4 returns -1, so 10 sorts
	 * ahead; equal hits return 0.
	 */
	@Override
	public int compareTo(UserBossPartnerData another) 
	{
		 
		if ( hits < another.hits)
			return 1;
		else
		 if ( hits > another.hits)
			return -1;
		else
			return 0;
	}

	
}
