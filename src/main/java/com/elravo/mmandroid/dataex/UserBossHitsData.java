/*
 * Stores per-user, per-artikul hit counts against a boss, each row carrying the boss, the user,
 * the artikul, a count and two timestamps. The storage groups rows by bossId through a single
 * non-unique index. getHits turns a boss's rows into a SparseArray keyed by artikulId,
 * getHitsByArtikul reads one entry from that array with an empty fallback, and getHitCounts sums
 * cnt over all rows of a boss.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;

public class UserBossHitsData  extends AbstractDatas.IntKeyStorageData
{
	public  int   bossId  = 0;
	public  int   tbossId = 0;
	public  int   userId = 0;
	public  int   artikulId = 0;
	public  int   cnt = 0;
	/**
	 * Defaults to the current system time when the object is built; fillData then overwrites it
	 * with the stored value.
	 */
	public  long  cTime = MiscFuncs.getSystemTime();
	public  long  lTime = 0;

	// ***********************************************************
	// User's boss hits Data Storage
	// ***********************************************************
	public static class UserBossHitsStorage extends AbstractIntKeyUserStorageCommon<UserBossHitsData>
	{
		private static UserBossHitsStorage instance;
		
		/**
		 * Position of the bossId index in the indexes array.
		 */
		public final static int INDEX_LIST_BY_BOSS_ID   = 0;

		
		public static UserBossHitsStorage get()
		{
			return instance;
		}

		public UserBossHitsStorage(SQLiteDatabase database) 
		{
			super(database, StorageManager.USER_TABLES.USER_BOSS_HITS.tableName, StorageManager.USER_TABLES.USER_BOSS_HITS.objId, StorageManager.USER_TABLES.USER_BOSS_HITS.numFields);
			instance = this;

			this.indexes = new IAbstractIndex [] 
		     {
		    	new HashedIntIndex<UserBossHitsData>()
		    	{
		    		@Override
		    		public Integer getIndexKey(UserBossHitsData object) 
		    		{
		    			return object.bossId;
		    		}
		    	},
		    	
		    	
			};

		}

		@Override
		protected UserBossHitsData fillData() throws Exception 
		{
			UserBossHitsData object = new UserBossHitsData();

			// Read order matches map positions 0 to 6 in fillSaveData.
			object.bossId = this.getIntField();
			object.tbossId = this.getIntField();
			
			object.userId = this.getIntField();
			object.artikulId = this.getIntField();
			object.cnt = this.getIntField();
			
			object.cTime = this.getLongField();
			object.lTime = this.getLongField();
			
			return object;
		}

		@Override
		protected boolean fillSaveData(UserBossHitsData object, ContentValues[] maps) 
		{
			super.fillSaveData(object, maps);

			maps[0].put("value", object.bossId);
			maps[1].put("value", object.tbossId);
			
			maps[2].put("value", object.userId);
			maps[3].put("value", object.artikulId);
			maps[4].put("value", object.cnt);
			maps[5].put("value", object.cTime);
			maps[6].put("value", object.lTime);
			
			return true;
		}
		
		
		
		/**
		 * Rows are keyed by artikulId only, so if two rows of one boss share an artikul, the one
		 * visited later replaces the earlier; a null collection yields an empty array.
		 */
		public SparseArray<UserBossHitsData> getHits(int bossId)
		{
			Collection<UserBossHitsData> hitsByBoss = get().listByIndex(INDEX_LIST_BY_BOSS_ID, bossId);
			SparseArray<UserBossHitsData> hits = new SparseArray<UserBossHitsData>();
			
			if ( hitsByBoss != null)
			{
				for(UserBossHitsData hit: hitsByBoss)
				{
					hits.put(hit.artikulId, hit);
				}
			}
			
			return hits;
		}
		
		public UserBossHitsData getHitsByArtikul(int bossId, int artikulId)
		{
			SparseArray<UserBossHitsData> hits = getHits(bossId);
			// The fallback is a fresh unsaved record with all counts 0, so callers always get an
			// object and cnt reads 0 when nothing is stored.
			return hits.get(artikulId,  new UserBossHitsData());
		}
		
		/**
		 * Example: rows with cnt 3 and 2 give 5; no rows, or a null collection, give 0.
		 */
		public int getHitCounts(int bossId)
		{
			Collection<UserBossHitsData> hitsByBoss = get().listByIndex(INDEX_LIST_BY_BOSS_ID, bossId);
			int hitCount = 0;
			
			if ( hitsByBoss != null && hitsByBoss.size() > 0 )
			{
				for(UserBossHitsData hit: hitsByBoss)
				{
					hitCount += hit.cnt;
				}
			}
			
			return hitCount;
		}
		
		
	}
}
