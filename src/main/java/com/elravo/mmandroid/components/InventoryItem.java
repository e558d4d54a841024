/*
 * Holds one inventory entry: its data, a time defaulting to 0, and whether to show a new-item
 * label.
 */
package com.elravo.mmandroid.components;

import com.elravo.mmandroid.data.InventoryData;

class InventoryItem {
	InventoryData itemData = null;
	Long time = Long.valueOf(0L);
	boolean showLblNewItem = false;

	InventoryItem() {}
	InventoryItem(final InventoryData data, final long time, final boolean newItem) {
		itemData = data;
		this.time = time;
		showLblNewItem = newItem;
	}
}
