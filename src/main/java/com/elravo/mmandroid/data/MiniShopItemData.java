/*
 * Holds one item offered by a mini shop: which shop, which artikul and the amount, read from a
 * data row. The no-argument constructor leaves every field zero.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MiniShopItemData extends AbstractDatas.IntKeyStorageData{
	
	public MiniShopItemData() {
		super();
	}
	
	public MiniShopItemData(NodeCursor c) {
		super();
		id = c.getInt("id");
		shop_id = c.getInt("shop_id");
		artikul_id = c.getInt("artikul_id");
		amount = c.getInt("amount");
	}
	
	public ArtikulData getArtikul() {
		return ArtikulStorage.getArtikul(artikul_id);
	}
	
	public int id;
	public int shop_id;
	public int artikul_id;
	public int amount;

}
