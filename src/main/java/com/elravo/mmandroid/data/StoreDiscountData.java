/*
 * Holds one discount entry read through a NodeCursor, copying id, discount, title and count from
 * the fields of the same names.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class StoreDiscountData extends AbstractDatas.IntKeyStorageData {
    public int id;
    public int discount;
    public String title;
    public int count;

    public StoreDiscountData(NodeCursor c) {
        id = c.getInt("id");
        discount = c.getInt("discount");
        title = c.getString("title");
        count = c.getInt("count");
    }
}
