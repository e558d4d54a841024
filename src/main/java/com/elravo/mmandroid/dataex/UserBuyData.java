/*
 * Records how many of each artikul the user has bought and when the count last changed, one row
 * per artikul, found through a unique artikulId index. This storage uses a different base class
 * from the others here: it writes one ContentValues with named columns and reads values from a
 * cursor by column position. The static helpers add bought amounts to an existing row or create
 * one, stamp ctime with the current time and save.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.dataex.AbstractIndexes.*;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class UserBuyData extends AbstractDatas.IntKeyStorageData
{
   public int artikulId = 0;
   public long ctime = 0;
   public int cnt = 0;
   


	/**
	 * Таблица покупок
	 */
public static class UserBuyStorage extends AbstractIntKeyUserStorage<UserBuyData>
{
	private static UserBuyStorage _instance = null;

  	public static UserBuyStorage get()
	{
		return _instance;
	}
	 
	public UserBuyStorage(SQLiteDatabase database) 
	{
		// The column list order artikul_id, cnt, ctime matches the cursor positions 1, 2 and 3
		// read in fillData.
		super(database, "user_buy", "artikul_id,cnt,ctime");
		_instance = this;
		
		// Unique index by artikulId; itemByUniqueIndex(artikulId) below looks rows up through it.
		this.indexes = new IAbstractIndex [] 
     {
    	new HashedUniqueIntIndex<UserBuyData>()
    	{
    		@Override
    		public Integer getIndexKey(UserBuyData object) 
    		{
    			return object.artikulId;
    		}
    	},
    	
    	
	};
  
		 
   
	} 
	
	
	

	@Override
	protected boolean fillSaveData(UserBuyData object, ContentValues map) 
	{
		 
		map.put("artikul_id", object.artikulId);
		map.put("cnt", object.cnt);
		map.put("ctime", object.ctime);
		return true;
	}


	@Override
	protected UserBuyData fillData(AbstractWindowedCursor cursor) throws Exception 
	{
		UserBuyData obj = new UserBuyData();
		// Cursor reads start at column 1 and follow the column list given to the constructor.
		obj.artikulId = cursor.getInt(1);
		obj.cnt = cursor.getInt(2);
		obj.ctime = cursor.getLong(3);
		return obj;
	}
	
	
	
	/**
	 * Example: an existing row with cnt 3 and an entry of 2 for that artikul saves cnt 5; an
	 * artikul with no row is saved with cnt 2. Each row gets its own current-time ctime.
	 */
	public static void saveGoodsList(HashMap<Integer, Integer> artikuls)
	{
		for(Integer artikulId: artikuls.keySet())
		{
			
			UserBuyData userBuyData = UserBuyStorage.get().itemByUniqueIndex(artikulId);
			if (userBuyData != null)
			{
				int cnt = userBuyData.cnt;
				userBuyData.cnt = cnt + artikuls.get(artikulId);

			}
			else
			{
				userBuyData = new UserBuyData();
	 
				userBuyData.artikulId = artikulId;
				userBuyData.cnt = artikuls.get(artikulId);
			}
			
			userBuyData.ctime = MiscFuncs.getSystemTime();
			UserBuyStorage.get().save(userBuyData);
		}
		
	}
	
	/**
	 * Same add-or-create step as saveGoodsList for one bought artikul, using the command's
	 * artikulId and count.
	 */
	public static void saveGoodBought(BuyCommandData artikul)
	{
			
			UserBuyData userBuyData = UserBuyStorage.get().itemByUniqueIndex(artikul.artikulId);
			if (userBuyData != null)
			{
				int cnt = userBuyData.cnt;
				userBuyData.cnt = cnt + artikul.count;

			}
			else
			{
				userBuyData = new UserBuyData();
	 
				userBuyData.artikulId = artikul.artikulId;
				userBuyData.cnt = artikul.count;
			}
			
			userBuyData.ctime = MiscFuncs.getSystemTime();
			UserBuyStorage.get().save(userBuyData);
		
	}
	
	/**
	 * Keeps the row but sets cnt to 0 with a fresh ctime; does nothing when the artikul has no
	 * row.
	 */
	public static void resetCountBoughtForItem(int artikulId)
	{
		UserBuyData userBuyData = UserBuyStorage.get().itemByUniqueIndex(artikulId);
		if (userBuyData != null)
		{
			userBuyData.cnt = 0;
			userBuyData.ctime = MiscFuncs.getSystemTime();
			UserBuyStorage.get().save(userBuyData);
		
		}
		 
	}
	
	
	
}


}
