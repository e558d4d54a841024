/*
 * Holds one condition a set must meet. The integers value1 and value2 mean different things by
 * type: room id and master level for ROOM, artikul id and count for ARTIFACT, and friend count in
 * value1 for FRIENDS.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;

public class SetNeedData extends AbstractDatas.IntKeyStorageData {
    public static final String TYPE_ARTIFACT = "ARTIFACT";
    public static final String TYPE_ROOM_ML = "ROOM";
    public static final String TYPE_FRIENDS = "FRIENDS";
    
    public String type = null;   //artifact, room master level or friends
    public int setId = 0;
    public int value1 = 0;
    public int value2 = 0;
    
    public int getRoomId() {
		return value1;
	}
    
	public int getRoomML() {
		return value2;
	}
	
	public int artikulId(){
		return value1;
	}
	
	public int getArtikulCount() {
		return value2;
	}
	
	public int getFriendsCount() {
		return value1;
	}
	
	public SetNeedData() {}
	public SetNeedData(String need) {
		this.type = need;
	}
}
