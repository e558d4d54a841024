/*
 * Stores boss rooms, each with its boss type, price, time-to-live and a timestamp, indexed
 * uniquely by roomId. The storage reads and writes five fields whose order in fillData and
 * fillSaveData must match.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;

public class UserBossRoomData extends AbstractDatas.IntKeyStorageData
{
	public int roomId = 0; 
	public int tbossId = 0; 
	public int price = 0; 
	public int ttl = 0; 
	public long dTime = 0; 
	
	
	// ***********************************************************
	// User's boss room Data Storage
	// ***********************************************************
	public static class UserBossRoomStorage extends AbstractIntKeyUserStorageCommon<UserBossRoomData>
	{
		private static UserBossRoomStorage instance;
		
		/**
		 * Position of the roomId index in the indexes array.
		 */
		public final static int INDEX_UNIQUE_BY_ROOM_ID   = 0;

		
		public static UserBossRoomStorage get()
		{
			return instance;
		}

		public UserBossRoomStorage(SQLiteDatabase database) 
		{
			super(database, StorageManager.USER_TABLES.USER_BOSS_ROOM.tableName, StorageManager.USER_TABLES.USER_BOSS_ROOM.objId, StorageManager.USER_TABLES.USER_BOSS_ROOM.numFields);
			instance = this;

			// A unique index, so each roomId maps to at most one room.
			this.indexes = new IAbstractIndex [] 
		     {
		    	new HashedUniqueIntIndex<UserBossRoomData>()
		    	{
		    		@Override
		    		public Integer getIndexKey(UserBossRoomData object) 
		    		{
		    			return object.roomId;
		    		}
		    	},
		    	
		    	
			};

		}

		@Override
		protected UserBossRoomData fillData() throws Exception 
		{
			UserBossRoomData object = new UserBossRoomData();

			// Read order matches map positions 0 to 4 in fillSaveData.
			object.roomId = this.getIntField();
			object.tbossId = this.getIntField();
			object.price = this.getIntField();
			object.ttl = this.getIntField();
			object.dTime = this.getLongField();
		  
			return object;
		}

		@Override
		protected boolean fillSaveData(UserBossRoomData object, ContentValues[] maps) 
		{
			// The base class fills its part of the maps first; only the value slots are set here.
			super.fillSaveData(object, maps);

			maps[0].put("value", object.roomId);
			maps[1].put("value", object.tbossId);
			maps[2].put("value", object.price);
			maps[3].put("value", object.ttl);
			maps[4].put("value", object.dTime);
			 
			return true;
		}
		
		
		
	 
	}
}
