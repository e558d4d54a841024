/*
 * Loads store_discount_items entries and, in postInit, turns them into one static set of
 * discounted item ids. Rows with type_id 1 add value directly, and rows with type_id 2 add the id
 * of every ArtikulData whose type index matches value. checkDiscount then answers membership in
 * that set, so ArtikulStorage must already be loaded when postInit runs.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.mhnative.NativeCollection;

import java.util.Collection;
import java.util.HashSet;

public class StoreDiscountItemStorage extends AbstractIntKeyStorage<StoreDiscountItemData> {
    /**
     * Set by the constructor, so get returns the most recently built instance, or null before one
     * exists.
     */
    private static StoreDiscountItemStorage _instance = null;
    /**
     * Static and never cleared here, so ids accumulate if postInit runs more than once.
     */
    public static HashSet<Integer> values = new HashSet<Integer>();

    public static StoreDiscountItemStorage get() {
        return _instance;
    }

    @Override
    protected StoreDiscountItemData fillData(NodeCursor cursor) throws Exception {
        return new StoreDiscountItemData(cursor);
    }

    public StoreDiscountItemStorage() {
        super("store_discount_items");
        _instance = this;
        // A single hashed index that groups items by store_discount_id.
        indexes=new AbstractIndexes.IAbstractIndex[] {
                new AbstractIndexes.HashedIntIndex<StoreDiscountItemData>() {
                    @Override
                    public Integer getIndexKey(StoreDiscountItemData object) {
                        return object.store_discount_id;
                    }
                }
        };
    }

    @Override
    protected void postInit() {
        Collection<StoreDiscountItemData> items = listByIndex(2);
        for(StoreDiscountItemData item : items) {
            // Rows with any type_id other than 1 or 2 add nothing.
            if(item.type_id == 1) {
                values.add(item.value);
            } else if (item.type_id == 2) {
                NativeCollection.NativeIterator<ArtikulData> vec = (NativeCollection.NativeIterator) ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID, item.value).iterator();
                // One ArtikulData object is passed to each next call as its target, and whatever
                // next returns is used for that element.
                ArtikulData artData = new ArtikulData();
                while(vec.hasNext())
                {
                    try {
                        artData = vec.next(artData);
                        values.add(artData.id);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        }


    }

    /**
     * Returns false for every id until postInit has filled the set.
     */
    public static boolean checkDiscount(int itemId) {
        return values.contains(itemId);
    }
}
