/*
 * Loads mini_shop rows into MiniShopData. The constructor stores itself as the singleton returned
 * by get(), which stays null until then.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MiniShopStorage extends AbstractIntKeyStorage<MiniShopData>{
	private static MiniShopStorage _instance = null;
	
	public static MiniShopStorage get() {
		return _instance;
	} 

	public MiniShopStorage() {
		super("mini_shop");
		_instance = this;
	}

	@Override
	protected MiniShopData fillData(NodeCursor cursor) throws Exception {
		return new MiniShopData(cursor);
	}
	
}
