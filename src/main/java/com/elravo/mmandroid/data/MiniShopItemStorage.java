/*
 * Loads mini_shop_items rows into MiniShopItemData and indexes them by shop_id, so
 * listByIndex(shopId) yields one shop's items. The constructor publishes itself as the singleton
 * returned by get().
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.UserBuyData;

import java.util.ArrayList;
import java.util.Collections;

public class MiniShopItemStorage extends AbstractIntKeyStorage<MiniShopItemData> {
	/**
	 * Null until a storage is constructed; a later construction replaces it.
	 */
	private static MiniShopItemStorage _instance = null;

	public static MiniShopItemStorage get() {
		return _instance;
	}

	public MiniShopItemStorage() {
		super("mini_shop_items");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
				new AbstractIndexes.HashedIntIndex<MiniShopItemData>() {
					@Override
					public Integer getIndexKey(MiniShopItemData object) {
						return object.shop_id;
					}
				}
		};
	}

	
	@Override
	protected MiniShopItemData fillData(NodeCursor cursor) throws Exception {
		return new MiniShopItemData(cursor);
	}
	
	public ArrayList<MiniShopItemData> getSortedByMoney(int shopId) {
		ArrayList<MiniShopItemData> result = new ArrayList<MiniShopItemData>(get().listByIndex(shopId));
		// Sorts by artikul price, highest first: prices 10 and 50 come out as 50, 10. It works on
		// a copy, so the index list stays unchanged.
		Collections.sort(result, 
				(MiniShopItemData o1, MiniShopItemData o2) -> { return o2.getArtikul().getPrice() - o1.getArtikul().getPrice();});
		return result;
	}

	/**
	 * Clears the bought count of every artikul sold in this shop.
	 */
	public void resetItemsCount(int shopId) {
		ArrayList<MiniShopItemData> result = new ArrayList<MiniShopItemData>(get().listByIndex(shopId));
		for(MiniShopItemData item: result) {
			UserBuyData.UserBuyStorage.resetCountBoughtForItem(item.artikul_id);		
		}		
	}
	
}
