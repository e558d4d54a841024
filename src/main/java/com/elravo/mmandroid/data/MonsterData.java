/*
 * Extends the base phenomenon data with what it takes to remove a monster: energy, endurance and
 * artikul requirements, plus levels, HP, map limits and its floor. Artikul requirements gather in
 * delNeeds from two sources: the row's own artikul fields at construction, and the
 * MonsterDelNeedStorage rows that postInit adds. getType and getDelSound classify by animation
 * name to tell an NPC from a monster and to choose the removal sound.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.MonsterDelNeedStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

import java.util.ArrayList;

public class MonsterData extends FenomenData{
	
	public static final int TYPE_MONSTER = 0;
	public static final int TYPE_NPC = 1;
	
	public ArrayList<MonsterDelNeedData> delNeeds = new ArrayList<MonsterDelNeedData>();
	public int needEnergy = 0; // Энергия, необходимая для ликвидации
	public int needEndurance = 0; // Выносливость, необходимая для ликвидации
	public int levelMax = 0; // Максимальный уровень монстра
	public int levelMaxEnlight = 0; // Максимальный уровень Просветления
	public int levelEnlight = 0; // Уровень Просветления монстра
	public int hp = 0; // HP
	public int floor_id = 0;
	
	public boolean blockContentGroup = false;
	
	public int ttl;
	public int mapCnt;
	public int createWeight;
	
	public boolean isGlobal() {
		return floor_id == LiquidStorage.FLOOR_GLOBAL;
	}
	
	public boolean isFloor() {
		return floor_id == LiquidStorage.FLOOR_FIRST;
	}
	
	public boolean isOutdoor() {
		return floor_id == LiquidStorage.FLOOR_OUTDOOR;
	}
	
	public boolean isCellar() {
		return floor_id == LiquidStorage.FLOOR_CELLAR;
	}
	
	/**
	 * Bit value 2 of flags. Flags 3 gives 3 & 2 = 2, so the monster is only-call; flags 1 gives 0,
	 * so it is not.
	 */
	private static final int MONSTER_FLAG_ONLY_CALL = 2;

	public boolean isOnlyCall() {
		// Только призываемый монстр
		return (flags & MONSTER_FLAG_ONLY_CALL) != 0;
	}

	public MonsterData(NodeCursor c) {
		super(c, true);
		// A requirement is formed from the row's own artikul fields only when both the id and the
		// count are positive.
		if (needArtikulId > 0 && needArtikulCnt > 0) { 
			delNeeds.add(new MonsterDelNeedData(needArtikulId, needArtikulCnt));
		}
		needEnergy = c.getInt("need_energy");
		needEndurance = c.getInt("need_endurance");
		levelMax = c.getInt("level_max");
		levelMaxEnlight = c.getInt("level_max_enlightenment");
		levelEnlight = c.getInt("level_enlightenment");
		hp = c.getInt("hp");
		mapCnt = c.getInt("map_cnt");
		ttl = c.getInt("ttl");
		createWeight = c.getInt("create_weight");
		floor_id = c.getInt("floor_id");
	}

	/**
	 * Must run after MonsterDelNeedStorage is loaded. Each call appends again, so a second call
	 * duplicates entries.
	 */
	public void postInit() {
		delNeeds.addAll(MonsterDelNeedStorage.get().listByIndex(id));
	}

	public int getType() {
		// Only exact matches count: animation rabbit is an NPC, while rabbit_2 is a monster.
		if (animation.equals("gipsy") 
				|| animation.equals("bird")
				|| animation.equals("elf")		
				|| animation.equals("cupid")
				|| animation.equals("fairy")
				|| animation.equals("robot")
				|| animation.equals("uncle")
				|| animation.equals("rabbit")
				|| animation.equals("spasatel_1")
				|| animation.equals("spasatel_2")
				|| animation.equals("seahorse") 
				|| animation.equals("dekan") 
				|| animation.equals("snatch_pirate")
				) 
			return TYPE_NPC;
	
		return TYPE_MONSTER;
	}

	public String getDelSound() {
		String sound = "Music_Banish";
		// Gipsy uses contains, so any animation containing gipsy matches. The other names must
		// match exactly, and anything else falls back to the type: rabbit, for example, gives
		// Music_Purchase.
		if (animation.contains("gipsy")) sound = "Music_gipsies";
		else if (animation.equals("alien")) sound = "Music_alien";
		else if (animation.equals("robot")) sound = "Music_robot";
		else if (animation.equals("gremlin")) sound = "Music_snetchen";
		else if (animation.equals("soldat")) sound = "Music_Shot_and_explosion";
		else {
			switch(getType()) {
			case TYPE_MONSTER: sound = "Music_Banish"; break;
			case TYPE_NPC: sound = "Music_Purchase"; break;
			}
		}
		return sound;
	}

}
