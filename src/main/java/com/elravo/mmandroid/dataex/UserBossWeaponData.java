/*
 * Stores unlock times for boss weapons, one row per tbossId and artikulId pair, grouped by tbossId
 * through a single non-unique index. getWeapon scans a tbossId group for a matching artikul, and
 * clearWeaponsCooldown deletes every row of a tbossId group so its weapons no longer have stored
 * unlock times.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;

import java.util.ArrayList;
import java.util.Collection;

public class UserBossWeaponData extends AbstractDatas.IntKeyStorageData
{
	public int tbossId = 0; 
	public int artikulId = 0; 
	public long timeUnlock = 0; 
	
	public static class UserBossWeaponStorage extends AbstractIntKeyUserStorageCommon<UserBossWeaponData> 
	{
		private static UserBossWeaponStorage instance;
		
		/**
		 * Despite the name, this index keys on tbossId.
		 */
		public final static int INDEX_LIST_BY_BOSS_ID   = 0;


		public static UserBossWeaponStorage get()
		{
			return instance;
		}

		public UserBossWeaponStorage(SQLiteDatabase database) 
		{
			super(database, StorageManager.USER_TABLES.USER_BOSS_WEAPON.tableName, StorageManager.USER_TABLES.USER_BOSS_WEAPON.objId, StorageManager.USER_TABLES.USER_BOSS_WEAPON.numFields);
			instance = this;

			this.indexes = new IAbstractIndex [] 
			                                   {
					new HashedIntIndex<UserBossWeaponData>()
					{
						@Override
						public Integer getIndexKey(UserBossWeaponData object) 
						{
							return object.tbossId;
						}
					},


					};

		}

		@Override
		protected UserBossWeaponData fillData() throws Exception 
		{
			UserBossWeaponData data = new UserBossWeaponData();
			
			// Read order matches map positions 0 to 2 in fillSaveData.
			data.tbossId = this.getIntField();
			data.artikulId = this.getIntField();
			data.timeUnlock = this.getLongField();
			return data;
		}

		@Override
		protected boolean fillSaveData(UserBossWeaponData object, ContentValues[] maps) 
		{
			super.fillSaveData(object, maps);

			maps[0].put("value", object.tbossId);
			maps[1].put("value", object.artikulId);
			maps[2].put("value", object.timeUnlock);

			return true;
		}
		
		public UserBossWeaponData getWeapon(int tbossId, int artikulId)
		{
			// Linear scan of one tbossId group; the first row with the artikul is returned, null
			// when none matches or the group is absent.
			Collection<UserBossWeaponData> weapons = listByIndex(INDEX_LIST_BY_BOSS_ID, tbossId);
			if ( weapons != null)
			{
				for ( UserBossWeaponData data: weapons)
				{
					if ( data.artikulId == artikulId)
						return data;
				}
			}
			return null;
		}
		
		public void clearWeaponsCooldown(int tbossId)
		{
			Collection<UserBossWeaponData> weapons = listByIndex(INDEX_LIST_BY_BOSS_ID, tbossId);
			if ( weapons != null)
			{
				// Iterates a copy because removing rows can change the indexed collection while it
				// is being walked.
				Collection<UserBossWeaponData> weaponsCopy = new ArrayList<UserBossWeaponData>(weapons);
				for ( UserBossWeaponData data: weaponsCopy)
				{
					get().remove(data.id);
				}
			}
		}
	}
}
