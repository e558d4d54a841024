/*
 * Holds a friend's id and name, built from given values, a string map or the current row of a
 * database cursor. The profession is looked up through FriendStorage by professionId, which no
 * constructor sets.
 */
package com.elravo.mmandroid.data;

import android.database.Cursor;

import com.elravo.mmandroid.dataex.FriendProfessionData;

import java.util.HashMap;

@Deprecated
public class FriendData{
    public int id;
    public String name;
    
    public int min_etime;
    public int masterLevel;
    
    public int professionId;
    
    @Deprecated
    public FriendData(int id, String name) {
        this.id = id;
        this.name = name;
    }
    
    @Deprecated
    public FriendData(HashMap<String, String> m){
        // Integer.parseInt throws NumberFormatException when the "id" key is missing (null) or not
        // a number, so the map must always carry a numeric id.
        this.id = Integer.parseInt(m.get("id"));
        this.name = m.get("name");
    }
    
    @Deprecated
    public FriendData(Cursor c){
        this.id = c.getInt(c.getColumnIndex("id"));
        this.name = c.getString(c.getColumnIndex("name"));
    }
    
    /**
     * professionId stays 0 unless assigned elsewhere. An unknown id yields an empty
     * FriendProfessionData rather than null.
     */
    public FriendProfessionData getProfession() {
        return FriendStorage.getProfession(this.professionId);
    }
}
