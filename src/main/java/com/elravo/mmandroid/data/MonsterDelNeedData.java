/*
 * Holds one artikul and the count of it that a monster needs for removal. The two-argument
 * constructor leaves monsterId zero.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;

public class MonsterDelNeedData extends AbstractDatas.IntKeyStorageData{

	public int monsterId;
	public int artikulId;
	public int count;

	public MonsterDelNeedData(int artikulId, int count) {
		super();
		this.artikulId = artikulId;
		this.count = count;
	}
	
	public MonsterDelNeedData() {
		super();
	}

}
