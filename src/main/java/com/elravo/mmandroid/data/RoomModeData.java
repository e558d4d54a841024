/*
 * Holds one room mode read from a cursor record: its energy, experience and money per click, the
 * chances of each, its timer, an artikul requirement and the bonus id that RoomDropData uses for
 * its drops. Every field is filled from a column of the same record.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

import java.io.Serializable;

public class RoomModeData extends AbstractDatas.IntKeyStorageData implements Serializable
{

	private static final long		serialVersionUID	= -380908476035688362L;
	public int						modeId;
	public int						eTime;
	public int						clickEnergy;
	public int						clickExp;
	public int						clickMoney;
	public int						clickMoneyTime;
	public int						clickMoneyAdd;
	public int						clickMoneyProb;
	public int						clickEnergyProb;
	public int						clickExpProb;
	public int						roomId;
	public int						order;
	public boolean					randUse;
	public int						timerFactor;
	public int needArtikulId;
	public int needArtikulCnt;
	public int bonusId;

	public RoomModeData(NodeCursor cursor)
	{
		needArtikulId = 0;
		needArtikulCnt = 0;
		roomId = cursor.getInt("room_id");
		modeId = cursor.getInt("mode_id");
		eTime = cursor.getInt("etime");
		clickEnergy = cursor.getInt("click_energy");
		clickExp = cursor.getInt("click_exp");
		clickMoney = cursor.getInt("click_money");
		clickMoneyTime = cursor.getInt("click_money_time");
		clickMoneyAdd = cursor.getInt("click_money_add");
		clickMoneyProb = cursor.getInt("click_money_prob");
		clickEnergyProb = cursor.getInt("click_energy_prob");
		clickExpProb = cursor.getInt("click_exp_prob");
		order = cursor.getInt("ord");
		// Only the stored value 1 means true; any other value gives false.
		randUse = cursor.getInt("rand_use") == 1;
		timerFactor = cursor.getInt("timer_factor");
		needArtikulId = cursor.getInt("need_artikul_id");
		needArtikulCnt = cursor.getInt("need_artikul_count");
		bonusId = cursor.getInt("bonus_id");
	}
}
