/*
 * Builds one phenomenon from a NodeCursor row. Mode type, energy costs and timer factor are read
 * only for non-monster rows and stay 0 for monsters. A phenomenon that is visible now subscribes
 * to FENOMEN_MONSTER_EXPIRED, and on that event it only logs. isCellarFenomen compares floorId
 * with the cellar floor.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.utils.MiscFuncs;

public class FenomenData extends AbstractDatas.IntKeyStorageData implements IGameEvent
{
	public int modeTypeId;
	public int energyNeedMode;
	public int energyNeedModeForLink;
	public double timerFactor;
	public String title;
	public String description;
	public String animation;
	public String wallPostPicture;
	public String wallPostText;
	public int typeId;
	public int level;
	public int needArtikulId;
	public int needArtikulCnt;
	public String picture;
	public int showArtikulId;
	public int showStartQuest;
	public int showFinQuest;
	public int createCnt;
	/**
	 * Boxed Long fields; the comparisons in the constructor unbox them.
	 */
	public Long fromTime;
	public Long toTime;
	public int delBonusId;
	public int flags;
	public int floorId;

	/**
	 * cntPerDay, prob and onFriendMap are not set by the constructor.
	 */
	public int cntPerDay;
	public int prob;

	static public final int FENOMEN_TYPE_NORMAL = 1;
	static public final int FENOMEN_TYPE_MONSTER = 2;
	
	static public final String ANIMATION_TYPE_FLARE = "FLARE";
	static public final String ANIMATION_TYPE_FLARE_2 = "FLARE_2";
	static public final String ANIMATION_TYPE_IDOL = "IDOL";
	static public final String ANIMATION_TYPE_STORM = "STORM";
	static public final String ANIMATION_TYPE_GOLEM = "GOLEM";
	static public final String ANIMATION_TYPE_UFO = "UFO";
	static public final String ANIMATION_TYPE_MIRROR = "MIRROR";
	static public final String ANIMATION_TYPE_SMOKE = "SMOKE";
	
	public boolean onFriendMap;

	public FenomenData(NodeCursor c, boolean is_monster)
	{
		id = c.getInt("id");
		if( !is_monster )
		{
			modeTypeId = c.getInt("mode_type_id");
			energyNeedMode = c.getInt("energy_need_mod");
			energyNeedModeForLink = c.getInt("energy_need_nroom_mod");
			timerFactor = c.getDouble("timer_factor");
		}

		title = c.getString("title");
		description = c.getString("description");
		animation = c.getString("animation");
		wallPostPicture = c.getString("wall_post_picture");
		wallPostText =  c.getString("wall_post_text");
		typeId =  c.getInt("type_id");
		level = c.getInt("level");
		needArtikulId = c.getInt("need_artikul_id");
		needArtikulCnt = c.getInt("need_artikul_count");
		picture = c.getString("picture");
		showArtikulId = c.getInt("show_artikul_id");
		showStartQuest = c.getInt("show_start_quest_id");
		showFinQuest =  c.getInt("show_fin_quest_id");
		createCnt = c.getInt("create_cnt");
		fromTime = c.getLong("show_time");
		toTime = c.getLong("hide_time");
		delBonusId = c.getInt("del_bonus_id");
		flags = c.getInt("flags");
		floorId = c.getInt("floor_id");
		
		// Subscribes only when a hide time is set, lies in the future, and the show time has
		// passed. Example: now 500, show 400, hide 900 subscribes; hide 0 or show 600 does not.
		if( toTime != 0 && toTime > MiscFuncs.getSystemTime() )
		{
			if( fromTime < MiscFuncs.getSystemTime() )
			{
				// если фенамон ещё существует, то создаём таймер его удаления
				GameEvents.addListener(GameEvents.Events.FENOMEN_MONSTER_EXPIRED, this);
			}
		}
	}
	
	public boolean isCellarFenomen() {
		return floorId == LiquidStorage.FLOOR_CELLAR;
	}
	
	public void onGameEvent(GameEvents.Events eventType)
	{
		if( eventType == GameEvents.Events.FENOMEN_MONSTER_EXPIRED )
		{
			onTimer();
		}
	}
	
	private void onTimer()
	{
		// Logs only; nothing is removed and the listener stays registered.
		Log.v("FenomenDataUpdate", "Timer. Need to delete.");
	}
}
