/*
 * Loads visit-bonus settings from the "visit_bonuses" source into static fields. addObject
 * overwrites those statics on each row, so with several rows the last row wins. init hands the
 * storage to StorageManager.postInitFrom.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MarathonStorage extends AbstractStorage<String, String> {

    public static int visitCount = 0;
    public static String text;
    public static String text2;
    public static int artikulId = 0;
    public static int[] artikulIds;
    public static int visitArtikulId = 0;

    @Override
    public void addObject(NodeCursor c) {

        MarathonStorage.text = c.getString("text");
        MarathonStorage.text2 = c.getString("text2");
        MarathonStorage.artikulId = c.getInt("artikul_id");

        // The comma-separated item list is parsed into ints, so "5,7" gives {5, 7}; a non-numeric
        // entry makes parseInt throw NumberFormatException.
        String[] aIds = c.getString("artikul_items").split(",");
        MarathonStorage.artikulIds = new int[aIds.length];

        for(int i = 0; i < aIds.length; i++){
            MarathonStorage.artikulIds[i] = Integer.parseInt(aIds[i]);
        }

    }

    public MarathonStorage(){
        super("visit_bonuses");
    }

    @Override
    public void init() throws Exception {
        StorageManager.postInitFrom(this);
    }

}
