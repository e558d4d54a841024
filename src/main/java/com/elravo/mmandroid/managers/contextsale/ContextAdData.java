/*
 * Describes one context advertisement read from the "context_ad" table through a NodeCursor, and
 * the storage that builds these ads and publishes itself as a static instance.
 * ContextAdItemStorage resolves an ad by its id once an item row matches. ContextSaleManager then
 * passes the ad to the sale dialog. ContextSaleWindow casts the ad to this type to read its id.
 */
package com.elravo.mmandroid.managers.contextsale;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class ContextAdData extends AbstractDatas.IntKeyStorageData
{
	public final static int AD_TYPE_LESS_USE_ROOM = 12;
	public final static int AD_TYPE_MOST_USE_ROOM = 13;
	public final static int AD_TYPE_MOST_USE_INSTRUMENT = 14;
	public final static int AD_TYPE_LESS_USE_INSTRUMENT = 15;

	public String title;
	/**
	 * Cooldown added to the stored last-show time in ContextSaleManager; it is compared against
	 * MiscFuncs.getSystemTime(), so it must be in the same units.
	 */
	public long period;
	public int cost;
	public int weight;
	public int type;

	public String headline;
	public String leftpart;
	public String rightpart;
	
	public int artikulId;
	public int bonusId;
	
	/**
	 * Each column is read by name from the cursor's current row.
	 */
	public ContextAdData(NodeCursor cursor)
	{
		id = cursor.getInt("id");

		title = cursor.getString("title");
		period = cursor.getLong("period");
		cost = cursor.getInt("cost");

		headline = cursor.getString("headline");
		leftpart = cursor.getString("leftpart");
		rightpart = cursor.getString("rightpart");
		
		artikulId = cursor.getInt("artikulId");
		bonusId = cursor.getInt("bonusId");
		weight = cursor.getInt("weight");
	}

	/**
	 * Ads are stored by int id; the constructor binds the "context_ad" table and registers this
	 * object as the shared instance.
	 */
	public static class ContextAdStorage extends AbstractIntKeyStorage<ContextAdData>
	{
		public static final int INDEX_TYPE = 0;
		
		public ContextAdStorage()
		{
			super("context_ad");
			
			// get() returns the most recently constructed storage, or null until one has been
			// constructed.
			_instance = this;
			
			indexes = new AbstractIndexes.IAbstractIndex[] 
			{
					new AbstractIndexes.HashedUniqueIntIndex<ContextAdData>()
					{
						@Override
						public Integer getIndexKey(ContextAdData object)
						{
							return object.type;
						}
					},
			};
		}
		
		private static ContextAdStorage _instance = null;
		
		public static ContextAdStorage get() 
		{
		    return _instance;
		}		

		/**
		 * Called with a cursor for each row to turn it into an ad object.
		 */
		@Override
		protected ContextAdData fillData(NodeCursor cursor) throws Exception
		{
			return new ContextAdData(cursor);
		}
	}
	
	
	
}
