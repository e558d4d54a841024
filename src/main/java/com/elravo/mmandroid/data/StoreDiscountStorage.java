/*
 * Storage for store_discounts entries, each built as a StoreDiscountData from a NodeCursor; get
 * returns the most recently constructed instance, or null before one exists.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class StoreDiscountStorage extends AbstractIntKeyStorage<StoreDiscountData> {
    private static StoreDiscountStorage _instance = null;

    public static StoreDiscountStorage get() {
        return _instance;
    }

    @Override
    protected StoreDiscountData fillData(NodeCursor cursor) throws Exception {
        return new StoreDiscountData(cursor);
    }

    public StoreDiscountStorage() {
        super("store_discounts");
        _instance = this;
    }
}
