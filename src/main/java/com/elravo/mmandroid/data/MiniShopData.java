/*
 * Holds one mini_shop row: the shop's id, its name and the map object it belongs to, read from a
 * NodeCursor.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MiniShopData extends AbstractDatas.IntKeyStorageData{
	public int id;
	public String name;
	public int map_object_id;
	
	public MiniShopData(NodeCursor c) {
		super();
		id = c.getInt("id");
		name = c.getString("name");
		map_object_id = c.getInt("map_object_id");
	}

}
