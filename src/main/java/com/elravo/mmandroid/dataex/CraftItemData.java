/*
 * Loads the craft_items table into records that keep only a craft id. Records are indexed by that
 * id, so rows can be listed per craft. The storage constructor stores itself as the static
 * instance returned by get().
 */
package com.elravo.mmandroid.dataex;

public class CraftItemData extends AbstractDatas.IntKeyStorageData {
	public int craftId = 0;

	public static class CraftItemStorage  extends AbstractIntKeyStorage<CraftItemData> {

		private static final String TABLE_CRAFT_ITEMS = "craft_items";

		private static CraftItemStorage _instance = null;
	    public static CraftItemStorage get() {
	        return _instance;
	    }
	    public CraftItemStorage() {
	    	super (TABLE_CRAFT_ITEMS);
	        _instance = this;

	        indexes = new AbstractIndexes.IAbstractIndex [] {
	        		new AbstractIndexes.HashedIntIndex<CraftItemData>() {
	                    @Override public Integer getIndexKey(CraftItemData info) {
	                        return info.craftId;
	                    }
	                }

        		};

	    }

		@Override
		protected CraftItemData fillData(NodeCursor cursor) throws Exception {

			// Built with the implicit no-argument constructor, and only craft_id is read from the
			// row.
			CraftItemData data = new CraftItemData();

			data.craftId = cursor.getInt("craft_id");

			return data;
		}

	}
}
