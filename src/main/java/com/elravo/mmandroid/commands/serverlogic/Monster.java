/*
 * Works out which catalogue monsters should be on the player's floor, outdoor and cellar maps, or
 * on a friend's floor map, and creates the missing ones. monster_generate drives it: it builds id
 * buckets with monster_cache_get, filters the catalogue through monster_check_params, prunes
 * ineligible and expired map monsters, then places random, called, fixed-hp, artifact-gated and
 * quest-gated monsters. Placement goes through createMonsterFloor, createMonsterOutdoor and
 * createMonsterCellar, which enforce a per-monster cap and save new instances to
 * UserMonsterStorage and the matching OtherUserStorage store. The result map carries "add",
 * "update" and "del" lists plus the echoed "del_monster_id".
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;
import android.util.SparseArray;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MapMonsterData;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.data.MonsterStatisticsData;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MonsterStatStorage;
import com.elravo.mmandroid.dataex.UserMonsterStorage;
import com.elravo.mmandroid.dataex.UserQuestGoalData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.callmonsters.MonsterCallManager;
import com.elravo.mmandroid.managers.callmonsters.UserMonsterCallData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Monster {

	/**
	 * Bit flags: SHOW_ANOTHER is tested against MonsterData.flags in monster_check_params, while
	 * SHOW_OUTDOOR and SHOW_CELLAR are stored on new outdoor and cellar instances through the
	 * MapMonsterData constructor.
	 */
	public static final int MONSTER_FLAG_SHOW_ANOTHER = 0x0001;
	public static final int MONSTER_FLAG_SHOW_OUTDOOR = 0x0002;
	public static final int MONSTER_FLAG_SHOW_CELLAR = 0x0004;

	/**
	 * An id of 0 makes monster_list return the whole catalogue, so this indexes every monster.
	 */
	static public HashMap<String, Object> monster_cache_get() {
		return monster_cache_get(0);
	}

	@SuppressWarnings("unchecked")
	static public HashMap<String, Object> monster_cache_get(int monster_id) {
		HashMap<String, Object> monsters_info = new HashMap<String, Object>();
		HashMap<Integer, ArrayList<Integer>> need_artikul_id = new HashMap<Integer, ArrayList<Integer>>();
		HashMap<Integer, ArrayList<Integer>> need_start_quest_id = new HashMap<Integer, ArrayList<Integer>>();
		HashMap<Integer, ArrayList<Integer>> need_fin_quest_id = new HashMap<Integer, ArrayList<Integer>>();
		monsters_info.put("need_artikul_id", need_artikul_id);
		monsters_info.put("need_start_quest_id", need_start_quest_id);
		monsters_info.put("need_fin_quest_id", need_fin_quest_id);
		monsters_info.put("hp", new ArrayList<Integer>());
		monsters_info.put("rnd", new ArrayList<Integer>());

		Collection<MonsterData> monsters = monster_list(monster_id);

		for (MonsterData monster : monsters) {
			if (monster.showArtikulId > 0) {
				if (!need_artikul_id.containsKey(monster.showArtikulId)) {
					need_artikul_id.put(monster.showArtikulId, new ArrayList<Integer>());
				}
				need_artikul_id.get(monster.showArtikulId).add(monster.id);
			}

			if (monster.showStartQuest > 0) {
				if (!need_start_quest_id.containsKey(monster.showStartQuest)) {
					need_start_quest_id.put(monster.showStartQuest, new ArrayList<Integer>());
				}
				need_start_quest_id.get(monster.showStartQuest).add(monster.id);
			}

			if (monster.showFinQuest > 0) {
				if (!need_fin_quest_id.containsKey(monster.showFinQuest)) {
					need_fin_quest_id.put(monster.showFinQuest, new ArrayList<Integer>());
				}
				need_fin_quest_id.get(monster.showFinQuest).add(monster.id);
			}

			if ((monster.showArtikulId == 0) && (monster.showStartQuest == 0) && (monster.showFinQuest == 0) && (monster.hp > 0)) {
				((ArrayList<Integer>) monsters_info.get("hp")).add(monster.id);
			}

			if ((monster.showArtikulId == 0) && (monster.showStartQuest == 0) && (monster.showFinQuest == 0) && (monster.hp == 0)) {
				((ArrayList<Integer>) monsters_info.get("rnd")).add(monster.id);
			}
		}

		return monsters_info;
	}

	/**
	 * With 0 the live catalogue collection is returned. Any other id gives a fixed-size
	 * one-element list from Arrays.asList.
	 */
	static public Collection<MonsterData> monster_list(int monster_id) {
		Collection<MonsterData> monsters = null;
		if (monster_id == 0) {
			monsters = MonsterStorage.get().all();
		} else {
			monsters = Arrays.asList(MonsterStorage.getMonsterDataById(monster_id));
		}

		return monsters;
	}

	/**
	 * Debug logging under the "vvv" tag: every map monster is logged with its animation and hp,
	 * then again sorted by animation name.
	 */
	public static void printAllMonstersInDB() {
		Collection<MapMonsterData> monsters = UserMonsterStorage.get().all();
		for (MapMonsterData monster:monsters) {
			Log.d("vvv", "monster=" + monster.id + " anim=" + monster.getMonsterData().animation+" "+monster.getHp());
		}
		Log.d("vvv", "----------------------------");
		ArrayList<MapMonsterData> monstersList = new ArrayList<MapMonsterData>(monsters);
		Collections.sort(monstersList, new Comparator<MapMonsterData>() {
            @Override
            public int compare(final MapMonsterData left, final MapMonsterData right) {
                return left.getMonsterData().animation.compareTo(right.getMonsterData().animation);
            } });
		for (MapMonsterData monster:monstersList) {
			Log.d("vvv", "monster=" + monster.id + " anim=" + monster.getMonsterData().animation);
		}
	}
	
	/**
	 * Trims map monsters that share an animation name. The list is sorted by animation and then by
	 * ascending _hp, and a running count restarts at each new animation. Any monster past that
	 * monster's mapCnt is deleted. For example, with mapCnt 2 and three instances at hp 0, 5 and
	 * 9, the hp 9 one is removed.
	 */
	public static void removeDuplicateMonsters() {
		Collection<MapMonsterData> monsters = UserMonsterStorage.get().all();
		ArrayList<MapMonsterData> monstersList = new ArrayList<MapMonsterData>(monsters);
		Collections.sort(monstersList, new Comparator<MapMonsterData>() {
            @Override
            public int compare(final MapMonsterData left, final MapMonsterData right) {
            	// Animation ties are broken by raw _hp, so within a group the lower-hp instances
            	// come first and are the ones kept.
            	if(left.getMonsterData().animation.equals(right.getMonsterData().animation)){
            		return left._hp==right._hp? 0 : left._hp>right._hp? 1 : -1;
            	}
                return left.getMonsterData().animation.compareTo(right.getMonsterData().animation);
            } });
		int count = 0;
		String curN = "";
		for (MapMonsterData monster:monstersList) {
			if (!curN.equals(monster.getMonsterData().animation)) {
				curN = monster.getMonsterData().animation;
				count = 1;
			} else {
				count++;
			}

			// A mapCnt of 0 is treated as a limit of one per animation.
			int max_count =  monster.getMonsterData().mapCnt==0? 1 : monster.getMonsterData().mapCnt;
			if ( count > max_count ) {
				// Failures in the map and OtherUserStorage removals are only printed, so the
				// removeObject call below still runs for the surplus monster.
				try {
					MonsterStorage.removeMapMonster(monster);
					OtherUserStorage.getMonsterStorage().remove(monster.id.intValue());
					if (monster.isOnCellarMap()) {
						OtherUserStorage.getCellarMonsterStorage().remove(monster.id.intValue());
					}
					if (monster.isOnOutdoorMap()) {
						OtherUserStorage.getOutdoorMonsterStorage().remove(monster.id.intValue());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				UserMonsterStorage.get().removeObject(monster);
			}
		}
	}

	/**
	 * Own-map instances of one catalogue id, read through index 0 of UserMonsterStorage.
	 */
	@SuppressWarnings("unchecked")
	static public List<MapMonsterData> myMonstersById(int monsterId) {

		return (List<MapMonsterData>) UserMonsterStorage.get().listByIndex(0, monsterId);
	}

	/**
	 * Returns null during the tutorial. Otherwise LiquidStorage.isOtherPlayer() decides whether a
	 * friend's floor map or the player's three maps are filled. Creation happens as a side effect
	 * inside the create methods, and res only reports the result.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static public HashMap<String, Object> monster_generate(
			boolean other_user, int del_monster_id) {
		HashMap<String, Object> res = null;
		if (TutorialManager.getInstance().inTutorial()) return null; 
		boolean otherPlayer=LiquidStorage.isOtherPlayer();
		res = new HashMap<String, Object>();
		ArrayList<MapMonsterData> res_add = new ArrayList<MapMonsterData>();
		ArrayList<MapMonsterData> res_update = new ArrayList<MapMonsterData>();
		ArrayList<MapMonsterData> res_del = new ArrayList<MapMonsterData>();
		res.put("add", res_add);
		res.put("update", res_update);
		res.put("del", res_del);
		res.put("del_monster_id", del_monster_id);

		int user_rnd_cnt = 0;
		int user_rnd_cnt_outdoor = 0;
		int user_rnd_cnt_cellar = 0;

		// The cache buckets are built from the unfiltered catalogue. Every later loop looks ids up
		// in monsters_hash, which holds only monsters passing monster_check_params, so a null
		// lookup is how ineligible monsters are skipped.
		HashMap<String, Object> monsters = monster_cache_get();
		ArrayList<Integer> monstersRndList = (ArrayList<Integer>) monsters.get("rnd");
		HashMap<Integer, MonsterData> monsters_hash = new HashMap<Integer, MonsterData>();
		SparseArray<ArrayList<MonsterData>> monsters_by_type = new SparseArray<ArrayList<MonsterData>>();

		// Indexes the eligible monsters by id and by typeId; the type buckets feed the
		// MONSTER_TYPE_DEL quest goals further down.
		for (MonsterData monster : MonsterStorage.get().all()) {
			if (!monster_check_params(monster, otherPlayer)) {
				continue;
			}
			monsters_hash.put(monster.id, monster);
			if (monsters_by_type.get(monster.typeId) == null) {
				monsters_by_type.put(monster.typeId, new ArrayList<MonsterData>());
			}
			monsters_by_type.get(monster.typeId).add(monster);
		}

		// Brings the stores in line with the eligible id set. The friend store is refreshed, while
		// the own store is trimmed with leaveOnlyMonsterIds.
		if(otherPlayer){
			OtherUserStorage.getMonsterStorage().refreshMonsterData(monsters_hash.keySet());
		} else {
			UserMonsterStorage.get().leaveOnlyMonsterIds(monsters_hash.keySet(), false);
		}

		// Walks every catalogue id that has instances in UserMonsterStorage, deletes instances
		// that are no longer eligible or have expired, and counts the random monsters already
		// present on each map.
		for (Integer monster_id : UserMonsterStorage.get()
				.getMonsterIds(0)) {
			MonsterData monster = monsters_hash.get(monster_id);
			List<MapMonsterData> um_list = otherPlayer? OtherUserStorage.getMonsterStorage().myMonstersById(monster_id) : myMonstersById(monster_id);

			// Iterates a copy because remove() below changes the storage while the loop runs.
			ArrayList<MapMonsterData> um_list_copy = new ArrayList<MapMonsterData>(um_list);
			// An id no longer eligible has all its own-map instances reported in "del" and
			// removed; instances on a friend's map are left alone.
			if (monster == null) {
				for (MapMonsterData um : um_list_copy) {
					if (!otherPlayer) {
						res_del.add(um);
						UserMonsterStorage.get().remove(um.id);
					}
				}

				continue;
			}
			// Expiry needs all three conditions: a dTime set above 0, the clock past it, and hp at
			// 0.
			for (int i = 0; i < um_list.size(); i++) {
				if ((um_list
						.get(i)).dTime > 0
						&& MiscFuncs.getSystemTime() > (um_list
								.get(i)).dTime && (um_list
								.get(i)).getHp() == 0) {
					res_del.add(um_list
							.get(i));
					Log.e("MonsterBanish|monster.generateResDel", "remove id=" + um_list
							.get(i).id);
					UserMonsterStorage.get().remove((um_list
							.get(i)).id);
				}
			}
			// Only "rnd" monsters count toward the random quota. A global monster counts on all
			// three maps, so two global instances add 2 to each counter.
			if (monstersRndList.contains(monster_id)) {
				MonsterData md = monsters_hash.get(monster_id);
				if (md != null) {
					if (md.isGlobal() || md.isFloor()) {
						user_rnd_cnt += um_list.size();
					}
					if (md.isGlobal() || md.isOutdoor()) {
						user_rnd_cnt_outdoor += um_list.size();
					}
					if (md.isGlobal() || md.isCellar()) {
						user_rnd_cnt_cellar += um_list.size();
					}
				}
			}
		} // END foreach um_list

		// A friend's map gets only floor random monsters. The player's own maps are topped up
		// separately, each against its own existing count.
		if(otherPlayer){
			res_add.addAll(genRandomMonsters(LiquidStorage.STATES.ON_FRIEND_MAP, user_rnd_cnt, monstersRndList, monsters_hash));
		} else {
			res_add.addAll(genRandomMonsters(LiquidStorage.STATES.ON_MAP, user_rnd_cnt, monstersRndList, monsters_hash));
			res_add.addAll(genRandomMonsters(LiquidStorage.STATES.ON_OUTDOOR_MAP, user_rnd_cnt_outdoor, monstersRndList, monsters_hash));
			res_add.addAll(genRandomMonsters(LiquidStorage.STATES.ON_CELLAR_MAP, user_rnd_cnt_cellar, monstersRndList, monsters_hash));
		}

		{
			// Places called monsters, one attempt per unit of call count, on every map the monster
			// may use. Once the cap is hit, the create methods return an existing instance rather
			// than null. Such instances still count as placed and can appear in "add" more than
			// once, so the loop stops early only when all allowed maps return null.
			for (UserMonsterCallData userMonsterCallData : UserMonsterCallData.UserMonsterCallStorage.get().all()) {
				if (userMonsterCallData.count > 0) {
					MonsterData monster = monsters_hash.get(userMonsterCallData.monsterId);
					if (monster != null) {
						for(int i = 0; i < userMonsterCallData.count; i++) {
							boolean addToAnything = false;
							boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
							boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor()) && !otherPlayer;
							boolean canAddToCellar = (monster.isGlobal() || monster.isCellar()) && !otherPlayer;

							if (canAddToFloor) {
								MapMonsterData user_monster = createMonsterFloor(monster, otherPlayer);
								if (user_monster != null) {
									res_add.add(user_monster);
									addToAnything = true;
								}
							}
							if (canAddToOutdoor) {
								MapMonsterData user_monster = createMonsterOutdoor(monster);
								if (user_monster != null) {
									res_add.add(user_monster);
									addToAnything = true;
								}
							}
							if (canAddToCellar) {
								MapMonsterData user_monster = createMonsterCellar(monster);
								if (user_monster != null) {
									res_add.add(user_monster);
									addToAnything = true;
								}
							}
							if (!addToAnything) {
								break;
							}
						}
					}
				}
			}
		}




		// Fixed-hp monsters get mapCnt placement rounds, or one round when mapCnt is 0. A round
		// that places nothing on any map ends that monster's loop.
		for (Integer monster_id : (ArrayList<Integer>) monsters.get("hp")) {
			MonsterData monster = monsters_hash.get(monster_id);
			if ((monster == null) || (monster.hp <= 0)) {
				continue;
			}
			int cnt = 1;
			if (monster.mapCnt > 0) {
				cnt = monster.mapCnt;
			}
			for (int i = 0; i < cnt; i++) {
				boolean addToAnything = false;
				boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
				boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor()) && !otherPlayer;
				boolean canAddToCellar = (monster.isGlobal() || monster.isCellar()) && !otherPlayer;

				if (canAddToFloor) {
					MapMonsterData user_monster = createMonsterFloor(monster, otherPlayer);
					if (user_monster != null) {
						res_add.add(user_monster);
						addToAnything = true;
					}
				}
				if (canAddToOutdoor) {
					MapMonsterData user_monster = createMonsterOutdoor(monster);
					if (user_monster != null) {
						res_add.add(user_monster);
						addToAnything = true;
					}
				}
				if (canAddToCellar) {
					MapMonsterData user_monster = createMonsterCellar(monster);
					if (user_monster != null) {
						res_add.add(user_monster);
						addToAnything = true;
					}
				}
				if (!addToAnything) {
					break;
				}
			}
		}

		// After a monster is removed, its gating quests that the user has are queued in
		// Common.common_user_quests_update, and its artifact is queued in
		// Common.common_artifacts_update if it is in the inventory. This only happens while the
		// monster is still eligible.
		if ((del_monster_id > 0) && monsters_hash.containsKey(del_monster_id)) {
			MonsterData monster = monsters_hash.get(del_monster_id);
			if ((monster.showStartQuest > 0) || (monster.showFinQuest > 0)) {
				ArrayList<Integer> need_quests = new ArrayList<Integer>();
				if (monster.showStartQuest > 0) {
					need_quests.add(monster.showStartQuest);
				}
				if (monster.showFinQuest > 0) {
					need_quests.add(monster.showFinQuest);
				}

				for (Integer qid : need_quests) {
					if (Quest.user_quest_get(qid) != null) {
						Common.common_user_quests_update.add(qid);
					}
				}
			}
			if (monster.showArtikulId != 0) {
				InventoryData artifact = InventoryStorage.getItem(monster.showArtikulId);
				if (artifact != null) {
					Common.common_artifacts_update.add(artifact.artikulId);
				}
			}
		}

		// Artifact-gated monsters are placed once per allowed map while the player holds a nonzero
		// count of the artifact, with no repeat loop.
		HashMap<Integer, ArrayList<Integer>> monsterWithNeedArtikulToShow = (HashMap<Integer, ArrayList<Integer>>) monsters
				.get("need_artikul_id");
		if (monsterWithNeedArtikulToShow != null
				&& monsterWithNeedArtikulToShow.size() != 0) {
			for (Integer artikul_id : monsterWithNeedArtikulToShow
					.keySet()) {
				if (InventoryStorage.getItemCnt(artikul_id) != 0) {
					for (Integer monster_id : monsterWithNeedArtikulToShow
							.get(artikul_id)) {
						MonsterData monster = monsters_hash.get(monster_id);
						if(monster!=null) {
							boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
							boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor()) && !otherPlayer;
							boolean canAddToCellar = (monster.isGlobal() || monster.isCellar()) && !otherPlayer;

							if (canAddToFloor) {
								MapMonsterData user_monster = createMonsterFloor(monster, otherPlayer);
								if (user_monster != null) {
									res_add.add(user_monster);
								}
							}
							if (canAddToOutdoor) {
								MapMonsterData user_monster = createMonsterOutdoor(monster);
								if (user_monster != null) {
									res_add.add(user_monster);
								}
							}
							if (canAddToCellar) {
								MapMonsterData user_monster = createMonsterCellar(monster);
								if (user_monster != null) {
									res_add.add(user_monster);
								}
							}
						}
					}
				}
			}
		}

		// Quest goals for started quests place monsters. MONSTER_DEL places that exact monster and
		// records its type, and MONSTER_TYPE_DEL asks for some monster of a type.
		// have_monster_types keeps growing across quests, while the type requests are reset per
		// quest. If quest A targets monster 7 of type 3 and quest B asks for type 3, B adds
		// nothing extra.
		ArrayList<Integer> current_quest_monster_need_types = new ArrayList<Integer>();
		ArrayList<Integer> have_monster_types = new ArrayList<Integer>();

		for (UserQuestData user_quest : UserQuestData.UserQuestDataStorage.getInstance().all()) {
			if (user_quest.status != Quest.QUEST_STATUS_START) {// In Progress quest only
				continue;
			}

			if (user_quest.goals != null && user_quest.goals.size() != 0) {
				for (UserQuestGoalData user_quest_goal : user_quest.goals) {
					if (user_quest_goal.goalType.equals("MONSTER_TYPE_DEL")) {
						current_quest_monster_need_types
								.add(user_quest_goal.value1);
					} else if (user_quest_goal.goalType.equals("MONSTER_DEL")) {
						MonsterData monster = monsters_hash.get(user_quest_goal.value1);
						if (monster != null) {
							boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
							boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor()) && !otherPlayer;
							boolean canAddToCellar = (monster.isGlobal() || monster.isCellar()) && !otherPlayer;

							if (canAddToFloor) {
								MapMonsterData user_monster = createMonsterFloor(
										monster, otherPlayer);
								if (user_monster != null) {
									res_add.add(user_monster);
								}
							}
							if (canAddToOutdoor) {
								MapMonsterData user_monster = createMonsterOutdoor(monster);
								if (user_monster != null) {
									res_add.add(user_monster);
								}
							}
							if (canAddToCellar) {
								MapMonsterData user_monster = createMonsterCellar(monster);
								if (user_monster != null) {
									res_add.add(user_monster);
								}
							}
							have_monster_types.add(monster.typeId);
						}
					}
				}
			}

			// Runs after all goals of the current quest, so an exact-monster goal suppresses a
			// type request from the same quest whatever their order.
			if (current_quest_monster_need_types.size() != 0) {
				for (Integer monster_type_id : current_quest_monster_need_types) {
					if (have_monster_types.contains(monster_type_id)) {
						continue;
					}

					ArrayList<MonsterData> avail_type_monsters = monsters_by_type
							.get(monster_type_id);
					if (avail_type_monsters == null) {
						continue;
					}

					// Uniform pick from the type bucket. Buckets exist only when they have at
					// least one eligible monster, so nextInt always gets a positive bound.
					MonsterData rand_monster = avail_type_monsters.get(new Random()
							.nextInt(avail_type_monsters.size()));
					boolean canAddToFloor = rand_monster.isGlobal() || rand_monster.isFloor();
					boolean canAddToOutdoor = (rand_monster.isGlobal() || rand_monster.isOutdoor()) && !otherPlayer;
					boolean canAddToCellar = (rand_monster.isGlobal() || rand_monster.isCellar()) && !otherPlayer;
					if (canAddToFloor) {
						MapMonsterData user_monster = createMonsterFloor(
								rand_monster, otherPlayer);
						if (user_monster != null) {
							res_add.add(user_monster);
						}
					}
					if (canAddToOutdoor) {
						MapMonsterData user_monster = createMonsterOutdoor(rand_monster);
						if (user_monster != null) {
							res_add.add(user_monster);
						}
					}
					if (canAddToCellar) {
						MapMonsterData user_monster = createMonsterCellar(rand_monster);
						if (user_monster != null) {
							res_add.add(user_monster);
						}
					}
				}
			}
			// Resets the type requests so the next quest starts with none.
			current_quest_monster_need_types.clear();
			current_quest_monster_need_types = new ArrayList<Integer>();
		}

		// Start-quest monsters are placed only while their quest exists with status START. A
		// missing quest skips the monster here, even though monster_check_params lets it through.
		HashMap<Integer, ArrayList<Integer>> needStartQuestIdMap = (HashMap<Integer, ArrayList<Integer>>) monsters.get("need_start_quest_id");
		for (Integer quest_id : needStartQuestIdMap
				.keySet()) {
			for (Integer monster_id : needStartQuestIdMap
					.get(quest_id)) {
				MonsterData monster = monsters_hash.get(monster_id);
				UserQuestData quest = Quest.user_quest_get(quest_id);

				if ((quest == null) || (monster == null)) {
					continue;
				}
				if (quest.status != Quest.QUEST_STATUS_START) {// In Progress quest only
					continue;
				}

				boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
				boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor()) && !otherPlayer;
				boolean canAddToCellar = (monster.isGlobal() || monster.isCellar()) && !otherPlayer;
				if (canAddToFloor) {
					MapMonsterData user_monster = createMonsterFloor(monster, otherPlayer);
					if (user_monster != null) {
						res_add.add(user_monster);
					}
				}
				if (canAddToOutdoor) {
					MapMonsterData user_monster = createMonsterOutdoor(monster);
					if (user_monster != null) {
						res_add.add(user_monster);
					}
				}
				if (canAddToCellar) {
					MapMonsterData user_monster = createMonsterCellar(monster);
					if (user_monster != null) {
						res_add.add(user_monster);
					}
				}
			}
		}

		// Same as the start-quest pass, but only for quests with status FIN.
		HashMap<Integer, ArrayList<Integer>> needFinQuestIdMap = (HashMap<Integer, ArrayList<Integer>>) monsters.get("need_fin_quest_id");
		for (Integer quest_id : needFinQuestIdMap
				.keySet()) {
			for (Integer monster_id : needFinQuestIdMap
					.get(quest_id)) {
				MonsterData monster = monsters_hash.get(monster_id);
				UserQuestData quest = Quest.user_quest_get(quest_id);

				if ((quest == null) || (monster == null)) {
					continue;
				}
				if (quest.status != Quest.QUEST_STATUS_FIN) // Completed quests only
				{
					continue;
				}

				boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
				boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor()) && !otherPlayer;
				boolean canAddToCellar = (monster.isGlobal() || monster.isCellar()) && !otherPlayer;

				if (canAddToFloor) {
					MapMonsterData user_monster = createMonsterFloor(monster, otherPlayer);
					if (user_monster != null) {
						res_add.add(user_monster);
					}
				}
				if (canAddToOutdoor) {
					MapMonsterData user_monster = createMonsterOutdoor(monster);
					if (user_monster != null) {
						res_add.add(user_monster);
					}
				}
				if (canAddToCellar) {
					MapMonsterData user_monster = createMonsterCellar(monster);
					if (user_monster != null) {
						res_add.add(user_monster);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Tops one map up to a random target drawn from SettingStorage.MONSTER_COUNT_MIN..MAX minus
	 * the random monsters already there. It draws weighted candidates from "rnd" that are global
	 * or match the map, and a friend's map uses the floor rules.
	 */
	private static ArrayList<MapMonsterData> genRandomMonsters(LiquidStorage.STATES map,
															   int userRndCount,
															   ArrayList<Integer> monstersRndList,
															   HashMap<Integer, MonsterData> monsters_hash) {
		ArrayList<MapMonsterData> result = new ArrayList<>();
		boolean isInFloor = map == LiquidStorage.STATES.ON_MAP;
		boolean isInOutdoor = map == LiquidStorage.STATES.ON_OUTDOOR_MAP;
		boolean isInCellar = map == LiquidStorage.STATES.ON_CELLAR_MAP;
		boolean isInFriendWorld = map == LiquidStorage.STATES.ON_FRIEND_MAP;

		int monster_cnt = rand(SettingStorage.MONSTER_COUNT_MIN,
				SettingStorage.MONSTER_COUNT_MAX);
		int monster_add_cnt = 0;
		// Nothing is added when there are no random monsters or the existing count already meets
		// the target. For example, a target of 6 with 4 present adds 2.
		if (monstersRndList.size() > 0 && monster_cnt - userRndCount > 0) {
			monster_add_cnt = monster_cnt - userRndCount;
		}

		if (monster_add_cnt == 0) {
			return result;
		}

		HashMap<Integer, MonsterData> rnd_monsters = new HashMap<Integer, MonsterData>();
		for (Integer monster_id : monstersRndList) {
			MonsterData monster = monsters_hash.get(monster_id);
			if (monster == null) {
				continue;
			}
			
			if (monster.isGlobal()) {
				rnd_monsters.put(monster_id, monster);
				continue;
			}
			
			if (isInFloor || isInFriendWorld) {
				if (monster.isFloor()) {
					rnd_monsters.put(monster_id, monster);
				}
			} else if (isInOutdoor) {
				if (monster.isOutdoor()) {
					rnd_monsters.put(monster_id, monster);
				}
			} else if (isInCellar) {
				if (monster.isCellar()) {
					rnd_monsters.put(monster_id, monster);
				}
			}
		}

		for (int i = 0; i < monster_add_cnt; i++) {
			if (rnd_monsters.size() == 0) {
				break;
			}

			// A createWeight of 0 counts as weight 1. With A=3, B=0 and C=2 the sum is 6, and a
			// draw of 1..6 goes 1-3 to A, 4 to B and 5-6 to C, in keySet iteration order.
			int weight_sum = 0;
			for (Integer monster_id : rnd_monsters.keySet()) {
				MonsterData monster = rnd_monsters.get(monster_id);
				int monster_weight = 1;
				if (monster.createWeight != 0) {
					monster_weight = monster.createWeight;
				}

				weight_sum += monster_weight;
			}
			int rand = rand(1, weight_sum);
			int weight = 0;
			MonsterData monster = null;
			for (Integer monster_id : rnd_monsters.keySet()) {
				MonsterData rnd_monster = rnd_monsters.get(monster_id);
				weight += rnd_monster.createWeight != 0 ? rnd_monster.createWeight : 1;
				if (rand <= weight) {
					monster = rnd_monster;
					break;
				}
			}
			// Guards the case where the cumulative walk picks nothing; the top-up then stops.
			if (monster == null) {
				break;
			}

			boolean added = false;
			boolean canAddToFloor = monster.isGlobal() || monster.isFloor();
			// Outdoor and cellar here ignore otherPlayer, since a friend's map only ever takes the
			// floor branch.
			boolean canAddToOutdoor = (monster.isGlobal() || monster.isOutdoor());
			boolean canAddToCellar = (monster.isGlobal() || monster.isCellar());

			if ((isInFloor || isInFriendWorld) && canAddToFloor) {
				MapMonsterData user_monster = createMonsterFloor(monster, isInFriendWorld);
				if (user_monster != null) {
					result.add(user_monster);
					added = true;
				}
			}
			if (isInOutdoor) {
				if(canAddToOutdoor) {
					MapMonsterData user_monster = createMonsterOutdoor(monster);
					if (user_monster != null) {
						result.add(user_monster);
						added = true;
					}
				}
			}
			if (isInCellar) {
				if (canAddToCellar) {
					MapMonsterData user_monster = createMonsterCellar(monster);
					if (user_monster != null) {
						result.add(user_monster);
						added = true;
					}
				}
			}

			// drop a monster that could not be placed and retry this slot
			if (!added) {
				// Removing the failed candidate shrinks the pool, and i-- keeps the slot count.
				// The loop ends when the quota is met or the pool is empty.
				rnd_monsters.remove(monster.id);
				i--;
			}
		}
		Log.d("vvv|genRandomMonsters", "map=" + map+" result.size()="+result.size());
		return result;
	}

	/**
	 * Returns a value in [min, max], both ends included, from a fresh Random. When max is below
	 * min the bound is 0 or negative and Random.nextInt throws IllegalArgumentException.
	 */
	static public int rand(int min, int max) {
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}

	static public MonsterStatStorage user_monster_stat_cache_get() {
		return MonsterStatStorage.get();
	}

	/**
	 * Places a monster on a floor map and returns the new instance, an existing one at the cap, or
	 * null. Catalogue id 243 is never placed.
	 */
	static public MapMonsterData createMonsterFloor(MonsterData monster, boolean other_user) {
		MapMonsterData userMonster = null;

		if (monster == null) {
			return userMonster;
		}
		if (monster.id == 243) {
			return userMonster;
		}

		// The cap is 1 unless the monster is ungated with hp at or below 0, or mapCnt is nonzero;
		// then it is mapCnt. A random monster with mapCnt 0 gets cap 0, which skips the cap check
		// below so it can always be created.
		int map_cnt = 1;
		if ((monster.hp <= 0 && monster.showArtikulId <= 0 && monster.showStartQuest <= 0 && monster.showFinQuest <= 0)
				|| monster.mapCnt != 0) {
			map_cnt = monster.mapCnt;
		}

		// An active call count above the cap raises it; for example, 3 calls on a cap of 1 allow 3
		// instances.
		int monsterCallCount = MonsterCallManager.get().getMonsterCallCount(monster.id);
		if (monsterCallCount > map_cnt) {
			map_cnt = monsterCallCount;
		}

		List<MapMonsterData> myMonsters = null;
		int myMonstersCount = 0;
		if (other_user) {
			myMonstersCount = OtherUserStorage.getMonsterStorage().getCountMonsters(monster.id);
		} else {
			myMonsters = myMonstersById(monster.id);
			if (myMonsters != null) {
				myMonstersCount = myMonsters.size();
			}
		}


		// At the cap, null is returned if the monster is running on the map. Otherwise the first
		// own instance is returned, which is always null on a friend's map because myMonsters is
		// never loaded there.
		if (map_cnt > 0 && myMonstersCount >= map_cnt) {

			if (MonsterStorage.isMonsterRunOnMap(monster)) {
				return userMonster;
			}

			if (myMonsters != null) {
				userMonster = myMonsters.get(0);
			}
			return userMonster;
		}

		// Expiry time is now plus a random 600..ttl, where ttl is the monster's own ttl or
		// USER_MONSTER_TTL. A ttl below 599 makes rand throw.
		int ttl = SettingStorage.USER_MONSTER_TTL;
		if (monster.ttl > 0) {
			ttl = monster.ttl;
		}

		// The second argument is 1 on a friend's map and 0 otherwise. The instance is always saved
		// to UserMonsterStorage, and on a friend's map it is also added to the friend store.
		userMonster =
				new MapMonsterData(monster.id, other_user ? 1 : 0, monster.hp,
						MiscFuncs.getSystemTime() + rand(600, ttl),
						MiscFuncs.getSystemTime());
		UserMonsterStorage.get().save(userMonster);

		if (other_user) {
			OtherUserStorage.getMonsterStorage().add(userMonster);

		}
		return userMonster;
	}


	/**
	 * Outdoor version of createMonsterFloor. It returns null until the outdoor game object is
	 * inited, counts against the outdoor store, and tags new instances MONSTER_FLAG_SHOW_OUTDOOR.
	 */
	static public MapMonsterData createMonsterOutdoor(MonsterData monster) {
		MapMonsterData userMonster = null;

		if (monster == null) {
			return userMonster;
		}
		if (monster.id == 243) {
			return userMonster;
		}

		if (!GameObjectManager.get().getOutdoorGameObject().isInited()) {
			return userMonster;
		}

		int map_cnt = 1;
		if ((monster.hp <= 0 && monster.showArtikulId <= 0 && monster.showStartQuest <= 0 && monster.showFinQuest <= 0)
				|| monster.mapCnt != 0) {
			map_cnt = monster.mapCnt;
		}

		int monsterCallCount = MonsterCallManager.get().getMonsterCallCount(monster.id);
		if (monsterCallCount > map_cnt) {
			map_cnt = monsterCallCount;
		}

		List<MapMonsterData> myMonsters = OtherUserStorage.getOutdoorMonsterStorage().myMonstersById(monster.id);


		if (myMonsters != null && map_cnt > 0 && myMonsters.size() >= map_cnt) {

			if (MonsterStorage.isMonsterRunOnMap(monster)) {
				return userMonster;
			}

			if (myMonsters != null) {
				userMonster = myMonsters.get(0);
			}
			return userMonster;
		}

		int ttl = SettingStorage.USER_MONSTER_TTL;
		if (monster.ttl > 0) {
			ttl = monster.ttl;
		}

		userMonster =
				new MapMonsterData(monster.id, MONSTER_FLAG_SHOW_OUTDOOR, monster.hp,
						MiscFuncs.getSystemTime() + rand(600, ttl),
						MiscFuncs.getSystemTime());
		UserMonsterStorage.get().save(userMonster);

		OtherUserStorage.getOutdoorMonsterStorage().add(userMonster);

		return userMonster;
	}


	/**
	 * Cellar version of createMonsterFloor. It returns null until the cellar game object is
	 * inited, counts against the cellar store, and tags new instances MONSTER_FLAG_SHOW_CELLAR.
	 */
	static public MapMonsterData createMonsterCellar(MonsterData monster) {
		MapMonsterData userMonster = null;

		if (monster == null) {
			return userMonster;
		}
		if (monster.id == 243) {
			return userMonster;
		}

		if (!GameObjectManager.get().getCellarGameObject().isInited()) {
			return userMonster;
		}

		int map_cnt = 1;
		if ((monster.hp <= 0 && monster.showArtikulId <= 0 && monster.showStartQuest <= 0 && monster.showFinQuest <= 0)
				|| monster.mapCnt != 0) {
			map_cnt = monster.mapCnt;
		}

		int monsterCallCount = MonsterCallManager.get().getMonsterCallCount(monster.id);
		if (monsterCallCount > map_cnt) {
			map_cnt = monsterCallCount;
		}

		List<MapMonsterData> myMonsters = OtherUserStorage.getCellarMonsterStorage().myMonstersById(monster.id);

		if (myMonsters != null && map_cnt > 0 && myMonsters.size() >= map_cnt) {

			if (MonsterStorage.isMonsterRunOnMap(monster)) {
				return userMonster;
			}

			if (myMonsters != null) {
				userMonster = myMonsters.get(0);
			}
			return userMonster;
		}

		int ttl = SettingStorage.USER_MONSTER_TTL;
		if (monster.ttl > 0) {
			ttl = monster.ttl;
		}

		userMonster =
				new MapMonsterData(monster.id, MONSTER_FLAG_SHOW_CELLAR, monster.hp,
						MiscFuncs.getSystemTime() + rand(600, ttl),
						MiscFuncs.getSystemTime());
		UserMonsterStorage.get().save(userMonster);

		OtherUserStorage.getCellarMonsterStorage().add(userMonster);

		return userMonster;
	}

	/**
	 * Default eligibility check, which includes the call-only rule.
	 */
	public static boolean monster_check_params(MonsterData monster, boolean other_user) {
		return monster_check_params(monster, other_user, true);
	}

	/**
	 * Eligibility gate with the checks in this order: blocked content, min and max user level, max
	 * enlight level, the friend-visibility flag, the fromTime..toTime window, artifact held, quest
	 * status, the createCnt limit and the call-only rule. A max or window bound of 0 disables that
	 * check.
	 */
	public static boolean monster_check_params(MonsterData monster, boolean other_user, boolean checkMonsterCall) {
		if (monster == null) {
			return false;
		}

		if (monster.blockContentGroup) {
			return false;
		}

		int userLevel = UserStorage.getLevel();
		if (userLevel < monster.level) {
			return false;
		}

		if ((userLevel > monster.levelMax) && (monster.levelMax > 0)) {
			return false;
		}

		if ((UserStorage.getLevelManager().getEnlightLevel() > monster.levelMaxEnlight) && (monster.levelMaxEnlight > 0)) {
			return false;
		}

		if (other_user && ((monster.flags & Monster.MONSTER_FLAG_SHOW_ANOTHER) == 0)) {
			return false;
		}

		if (((monster.fromTime > 0) && (MiscFuncs.getSystemTime() < monster.fromTime))
				|| ((monster.toTime > 0) && (MiscFuncs.getSystemTime() > monster.toTime))) {
			return false;
		}
		
		int monster_artikul = monster.showArtikulId;
		if (monster_artikul > 0 && (InventoryStorage.getItemCnt(monster_artikul) == 0)) {
			return false;
		}

		// A start-gated monster fails only when the quest exists with a status other than START; a
		// quest the user does not have passes.
		if (monster.showStartQuest > 0) {
			UserQuestData quest = Quest
					.user_quest_get(monster.showStartQuest);
			if ((quest != null) && (quest.status != Quest.QUEST_STATUS_START)) // 1 - quest started
			{
				return false;
			}
		}

		if (monster.showFinQuest > 0) {
			UserQuestData quest = Quest
					.user_quest_get(monster.showFinQuest);
			if ((quest != null) && (quest.status != Quest.QUEST_STATUS_FIN)) // 3 - quest finished
			{
				return false;
			}
		}

		// createCnt caps how many times a monster is ever created. Reaching dt.cnt >= createCnt in
		// the statistics store excludes it, and no statistics entry passes.
		if (monster.createCnt > 0) {

			MonsterStatisticsData dt = user_monster_stat_cache_get().itemByUniqueIndex(monster.id);
			if (dt != null && dt.cnt >= monster.createCnt) {
				return false;
			}
		}

		// Call-only monsters are eligible only while MonsterCallManager reports a positive call
		// count, unless checkMonsterCall is false.
		if (checkMonsterCall && monster.isOnlyCall()) {
			return MonsterCallManager.get().getMonsterCallCount(monster.id) > 0;
		}

		return true;
	}

}
