/*
 * Holds one monster type row: its id and title, read from the cursor's columns of those names.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MonsterTypeData extends AbstractDatas.IntKeyStorageData {
	public String title;

	public MonsterTypeData(NodeCursor c) {
		id = c.getInt("id");
		title = c.getString("title");
	}
}
