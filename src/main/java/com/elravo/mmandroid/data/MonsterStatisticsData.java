/*
 * Holds statistics for one monster: how often it appeared on the map, a ctime value and a list of
 * HP changes.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;

import java.util.ArrayList;

public class MonsterStatisticsData extends AbstractDatas.IntKeyStorageData {
	
	public int monsterId;
	// Сколько раз вообще появился на карте
	public int cnt = 0;
	public long ctime;
	
	ArrayList<Integer> listMonsterChangeHP = new ArrayList<Integer>();
}
