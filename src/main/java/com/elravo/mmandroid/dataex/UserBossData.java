/*
 * Holds one boss fight, with persisted fields, status constants and in-memory lists of partners
 * and hits gathered from the partner and hits storages through their bossId indexes. update()
 * refreshes both lists and picks out the current user's own partner and hits entries, copying the
 * user's daily hit count into hitCount. The nested storage reads and writes twelve fields in a
 * fixed order and indexes bosses uniquely by bossId and non-uniquely by tbossId. maxHP,
 * instantKillPrice, instaKillStatus, hitsPerDay and the lists are not read or written by that
 * storage, so they live only in memory.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class UserBossData extends AbstractDatas.IntKeyStorageData 
{
	/**
	 * status holds one of these values; isActive() checks CREATE and isReward() checks REWARD.
	 */
	public static final int BOSS_STATUS_CREATE = 1; 
	public static final int BOSS_STATUS_REWARD = 2; 
	public static final int BOSS_STATUS_FIN    = 3; 	
	public static final int BOSS_STATUS_TIMEOUT= 4; 

	public int   bossId = 0; 
	public int   tbossId= 0; 

	public int   creatorId = 0; // Создатель 
	public long  cTime = 0; 
	public long  dTime = 0; 
	public long  fTime = 0; 
	public int   hp = 0; 
	public int   maxHP = 0; 
	public int   ttl = 0; 
	public int   status = 0; 
	public int   joinBossId = 0; 
	public long  creatorDtime = 0;
	
	public int   instantKillPrice = 0; 
	public int   instaKillStatus = 0; 
	public int   hitsPerDay = 0; 
	
	public ArrayList<UserBossPartnerData> users = new ArrayList<UserBossPartnerData>(); 
	public ArrayList<UserBossHitsData> userHits = new ArrayList<UserBossHitsData>();
	
	public UserBossPartnerData myself;
	public UserBossHitsData myselfHits;
	
	/**
	 * Persisted as the twelfth field and overwritten by updateUsers() from the user's partner
	 * entry when one is found.
	 */
	public int hitCount = 0;
	
	
	/**
	 * Order does not matter between the two calls; each reads its own storage by bossId.
	 */
	public void update()
	{
		updateUsers();
		updateHits();
	}
	
	public void updateUsers()
	{
		// The indexed collection is copied into a new list, so later changes to the storage do not
		// alter users.
		Collection<UserBossPartnerData> parts = UserBossPartnerData.UserBossPartnerStorage.get().listByIndex(UserBossPartnerData.UserBossPartnerStorage.INDEX_LIST_BY_BOSS_ID, bossId);
		users = new ArrayList<UserBossPartnerData>(parts);
		
		for(UserBossPartnerData p: users)
		{
			// Matching by social id comes first; the first partner whose userId matches wins.
			if ( p.userId == UserStorage.socialInfoId )
			{
				myself = p;
				break;
			}
		}
		
		
		 // The name fallback runs only while myself is still null, which includes a value left
		 // from an earlier call if this call found no id match.
		 if ( myself ==null)
		 {
			 for(UserBossPartnerData p: users)
			 {
				 if ( p.userName.equals(UserStorage.getName()))
				 {
					 myself = p;
					 break;
				 }
			 }
		 }
		
		 
		 // When no entry matches, hitCount keeps its previous value.
		 if (myself != null)
			 hitCount = myself.hitDayCnt;
		 
		
	}
	
	/**
	 * A set, so partners sharing a userId yield one id.
	 */
	public HashSet<Integer> getUsersIds()
	{
		HashSet<Integer> ids = new HashSet<Integer>();
		for(UserBossPartnerData p: users)
		{
			ids.add(p.userId);
		}
		return ids;
	}
	
	
	/**
	 * Unlike updateUsers there is no name fallback here; myselfHits is set only on a userId match.
	 */
	public void updateHits()
	{
		Collection<UserBossHitsData> parts = UserBossHitsData.UserBossHitsStorage.get().listByIndex(UserBossHitsData.UserBossHitsStorage.INDEX_LIST_BY_BOSS_ID, bossId);
		userHits = new ArrayList<UserBossHitsData>(parts);
 
		
		for(UserBossHitsData h: userHits)
		{
			if ( h.userId == UserStorage.socialInfoId )
			{
				myselfHits = h;
				break;
			}
		}
		 
		
	}
	
	public boolean isActive()
	{
		return status == BOSS_STATUS_CREATE;
	}
	
	public boolean isReward()
	{
		return status == BOSS_STATUS_REWARD;
	}

	
	
	
	// ***********************************************************
	// User's boss Data Storage
	// ***********************************************************
	public static class UserBossStorage extends AbstractIntKeyUserStorageCommon<UserBossData>
	{
		private static UserBossStorage instance;
		
		/**
		 * These constants are positions in the indexes array built in the constructor and must
		 * stay in step with it.
		 */
		public final static int INDEX_UNIQUE_BY_BOSS_ID   = 0;
		public final static int INDEX_BY_TBOSS_ID         = 1;
		
		public static UserBossStorage get()
		{
			return instance;
		}

		public UserBossStorage(SQLiteDatabase database) 
		{
			super(database, StorageManager.USER_TABLES.USER_BOSS.tableName, StorageManager.USER_TABLES.USER_BOSS.objId, StorageManager.USER_TABLES.USER_BOSS.numFields);
			instance = this;

			// Position 0 is unique by bossId, position 1 groups bosses by tbossId.
			this.indexes = new IAbstractIndex [] 
		     {
		    	new HashedUniqueIntIndex<UserBossData>()
		    	{
		    		@Override
		    		public Integer getIndexKey(UserBossData object) 
		    		{
		    			return object.bossId;
		    		}
		    	},
		    	new HashedIntIndex<UserBossData>()
		    	{
		    		@Override
		    		public Integer getIndexKey(UserBossData object) 
		    		{
		    			return object.tbossId;
		    		}
		    	},
		    	
		    	
			};

		}

		@Override
		protected UserBossData fillData() throws Exception 
		{
			UserBossData object = new UserBossData();

			// Read order must match the map positions 0 to 11 in fillSaveData; inserting a field
			// in one and not the other shifts every later value.
			object.bossId = this.getIntField();
			object.tbossId = this.getIntField();
			object.creatorId = this.getIntField();

			object.cTime = this.getLongField(); 
			object.dTime = this.getLongField(); 
			object.fTime = this.getLongField(); 
			
			object.hp = this.getIntField();
			object.ttl = this.getIntField();
			object.status = this.getIntField();
			
			object.joinBossId = this.getIntField();
			
			object.creatorDtime = this.getLongField();
			object.hitCount = getIntField();
			
			return object;
		}

		@Override
		protected boolean fillSaveData(UserBossData object, ContentValues[] maps) 
		{
			// The base class fills its own part of the maps before the value slots are set here.
			super.fillSaveData(object, maps);

			maps[0].put("value", object.bossId);
			maps[1].put("value", object.tbossId);
			maps[2].put("value", object.creatorId);
			
			maps[3].put("value", object.cTime);
			maps[4].put("value", object.dTime);
			maps[5].put("value", object.fTime);
			
			maps[6].put("value", object.hp);
			maps[7].put("value", object.ttl);
			maps[8].put("value", object.status);
			
			maps[9].put("value", object.joinBossId);
			
			maps[10].put("value", object.creatorDtime);
			maps[11].put("value", object.hitCount);
			
			return true;
		}

	
		
		
	}
	
	
}
