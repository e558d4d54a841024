/*
 * Holds one imp stage row read by column name: its kill chance, the bonus ids for the first floor
 * and the basement, and the money and experience it pays. orderId is the stage number that
 * ImpMonsterSprite looks up.
 */
package com.elravo.mmandroid.managers.imp;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MonsterStageData extends AbstractDatas.IntKeyStorageData
{
	public int delChance;
	public int monsterId;
	public int orderId;
	public int bonusFloorId;
	public int bonusCellarId;
	public int money;
	public int exp;

	public MonsterStageData(NodeCursor cursor)
	{
		id = cursor.getInt("id");
		delChance = cursor.getInt("del_chance");
		monsterId = cursor.getInt("monster_id");
		orderId = cursor.getInt("order_id");
		bonusFloorId = cursor.getInt("first_floor_bonus");
		bonusCellarId = cursor.getInt("basement_floor_bonus");
		money = cursor.getInt("money");
		exp = cursor.getInt("exp");
	}
}
