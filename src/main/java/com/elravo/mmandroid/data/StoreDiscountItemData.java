/*
 * Holds one discount item read through a NodeCursor; StoreDiscountItemStorage indexes it by
 * store_discount_id and uses type_id to decide how value is read.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class StoreDiscountItemData  extends AbstractDatas.IntKeyStorageData {
    public int id;
    public int store_discount_id;
    public int type_id;
    public int value;

    public StoreDiscountItemData(NodeCursor c) {
        id = c.getInt("id");
        store_discount_id = c.getInt("store_discount_id");
        type_id = c.getInt("type_id");
        value = c.getInt("value");
    }
}
