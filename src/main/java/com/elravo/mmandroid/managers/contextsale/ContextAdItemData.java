/*
 * Stores item rows from "context_ad_item", each tying an ad id to a parameter code (param) and a
 * value, indexed by param. getContextAdDataInstrument scans the instrument-parameter items for one
 * whose value equals an artikul id and resolves its ad through ContextAdStorage.
 * getBuyDiamondsPrizeData returns the buy-diamonds items ordered by value.
 */
package com.elravo.mmandroid.managers.contextsale;

import android.util.Log;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ContextAdItemData extends AbstractDatas.IntKeyStorageData
{
	/**
	 * Parameter codes stored in param; INSTRUMENT and BUY_DIAMONDS are looked up below.
	 */
	public final static int AD_TYPE_PARAM_ROOM = 18;
	public final static int AD_TYPE_PARAM_INSTRUMENT = 19;
	public final static int AD_TYPE_PARAM_COUNT = 20;
	public final static int AD_TYPE_PARAM_BUY_DIAMONDS = 21;
	
	public int ad_id;
	
	public int param;
	public int value;

	
	public ContextAdItemData(NodeCursor cursor)
	{
		id = cursor.getInt("id");
		
		ad_id = cursor.getInt("ad_id");
		
		param = cursor.getInt("param");
		value = cursor.getInt("value");
	}

	public static class ContextAdItemStorage extends AbstractIntKeyStorage<ContextAdItemData>
	{
		public static final int INDEX_TYPE = 0;
		
		public ContextAdItemStorage()
		{
			super("context_ad_item");
			
			_instance = this;
			
			// Non-unique hash index on param, so many items can share one code; INDEX_TYPE names
			// its position 0.
			indexes = new AbstractIndexes.IAbstractIndex[] 
			{
					new AbstractIndexes.HashedIntIndex<ContextAdItemData>()
					{
						@Override
						public Integer getIndexKey(ContextAdItemData object)
						{
							return object.param;
						}
					}
			};
		}
		
		private static ContextAdItemStorage _instance = null;
		
		public static ContextAdItemStorage get() 
		{
		    return _instance;
		}		

		@Override
		protected ContextAdItemData fillData(NodeCursor cursor) throws Exception
		{
			return new ContextAdItemData(cursor);
		}
		
		/**
		 * Returns the ad of the first item whose value equals artikul_id, in the order the index
		 * returns them; returns null when the index has no list or nothing matches.
		 */
		public ContextAdData getContextAdDataInstrument(int artikul_id)
		{
			Log.d("vvv|getContextAdDataInstrument", "artikul_id="+artikul_id);
			// Reads through the static instance, not through this object.
			Collection<ContextAdItemData> list = get().listByIndex(AD_TYPE_PARAM_INSTRUMENT);
			Log.d("vvv|getContextAdDataInstrument", "list="+list);
			if (list != null)
			{
				for(ContextAdItemData coItemData : list)
				{
					if (coItemData.value == artikul_id)
					{
						return ContextAdData.ContextAdStorage.get().getData(coItemData.ad_id);
					}
				}
			}
			return null;
		}
		
		private ArrayList<ContextAdItemData> listItemDataBuyDiamond = new ArrayList<ContextAdItemData>();
		public ArrayList<ContextAdItemData> getBuyDiamondsPrizeData() 
		{
			Collection<ContextAdItemData> items = get().listByIndex(AD_TYPE_PARAM_BUY_DIAMONDS);
			// Copies into a new list so sorting never reorders the index's own collection; a
			// missing list yields an empty result instead of null.
			ArrayList<ContextAdItemData> result = items != null ? new ArrayList<ContextAdItemData>(items) : new ArrayList<ContextAdItemData>();
			Collections.sort(result, new Comparator<ContextAdItemData>() {
				public int compare(ContextAdItemData left,ContextAdItemData right) {
				    // Ascending by value: items with values 50 and 10 come back as 10, then 50.
				    return left.value - right.value;
				  }
				});
			return result;
		}
		
	}
	
	
	
}
