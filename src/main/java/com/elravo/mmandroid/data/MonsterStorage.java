/*
 * Loads monster definitions from the "monsters" table and monster types from "monster_types", and
 * tracks which monsters are placed on the game maps. Placed monsters live in four static maps: the
 * player's own floor, a friend's floor, outdoor and cellar. Each map is keyed by the
 * MapMonsterData row id and holds the MapMonster that wraps it on the scene. Server results enter
 * through updateMonsters and saved ones through loadSavedMonsters; both route each monster to the
 * map for its area. putMonstersOnMap, hideMyMonsters and showMyMonsters then place, hide or show
 * what the maps hold. The static helpers rely on the constructor having run, since get() returns
 * the instance it records.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.UserMonsterStorage;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.game.GameObjectManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one MonsterData per row of the "monsters" table through the base storage. The static
 * fields below hold the placed monsters, and every static method works on them.
 */
public class MonsterStorage extends AbstractIntKeyStorage<MonsterData> {

    /**
     * Limit on how many entries the own-floor, friend-floor and outdoor maps accept for new row
     * ids. When a map holds 40 entries, a new row id is dropped. A row id already present with a
     * different monster data id still replaces its entry, because the size does not grow. The
     * cellar map has no such limit.
     */
    private static final int MAX_MONSTERS = 40;

    //Monsters on floor:
    private static final Map<Integer, MapMonster> _monsterListMainMap = new HashMap<Integer, MapMonster>();
    /**
     * Monsters shown on a friend's floor, marked by onFriendMap. The own-floor map above holds the
     * rest of the floor monsters. Both use the same row-id keys and the same replacement rules in
     * addMonsterOnFloor.
     */
    private static final Map<Integer, MapMonster> _monsterListOtherMap = new HashMap<Integer, MapMonster>();

    private static final Map<Integer, MapMonster> _monsterListOutdoorMap = new HashMap<Integer, MapMonster>();

    private static final Map<Integer, MapMonster> _monsterListCellarMap = new HashMap<Integer, MapMonster>();


    /**
     * Set by the constructor, so get() and every static method that calls it see null until a
     * MonsterStorage has been built.
     */
    private static MonsterStorage _instance = null;
    /**
     * Built in the constructor and read only by getMonsterByTypeId.
     */
    private static MonsterTypesStorage _monsterTypeList = null;

    /**
     * Re-entry guard for putMonstersOnMap. While it is true, a nested call returns at once without
     * touching any map.
     */
    private static boolean monstersUpdating = false;

    public static MonsterStorage get() {
        return _instance;
    }

    /**
     * Each construction replaces both the recorded instance and the type storage. The last
     * MonsterStorage built is the one the static methods use.
     */
    public MonsterStorage() {
        super("monsters");
        _instance = this;
        _monsterTypeList = new MonsterTypesStorage();
    }

    @Override
    protected MonsterData fillData(NodeCursor cursor) throws Exception {
        return new MonsterData(cursor);
    }

    /**
     * Flags each monster whose id is listed in the MONSTER content group as blocked. The flag is
     * set before the monster's own postInit runs.
     */
    @Override
    protected void postInit() {
        for (MonsterData m : all()) {
            if (ContentGroupManager.checkInGroup(ContentGroupItem.MONSTER, m.id)) {
                m.blockContentGroup = true;
            }
            m.postInit();
        }
    }

    /**
     * @param id - id из таблицы monsters в приложении, а не rowId из таблицы user_monsters
     */
    public static MonsterData getMonsterDataById(int id) {
        // Goes through get(), so this throws if no MonsterStorage has been constructed yet.
        return MonsterStorage.get().getData(id);
    }

    /**
     * Accepts either the payload itself or a map that wraps it under "generated". Removals under
     * "del" run before additions under "add". A deleted row id therefore frees its place in the
     * capped maps before new monsters arrive, and a row id that is both deleted and added ends up
     * with a fresh MapMonster. A null result does nothing.
     */
    @SuppressWarnings("unchecked")
    public static void updateMonsters(HashMap<String, Object> result) {
        if (result != null) {
            // Unwraps the nested payload, so the keys below are read from the inner map.
            if (result.containsKey("generated")) {
                result = (HashMap<String, Object>) result.get("generated");
            }

            if (result.containsKey("update")) {
            }
            // Each listed monster is removed from whichever map removeMapMonster picks for it, and
            // a row id that is not present is only logged.
            if (result.containsKey("del")) {
                ArrayList<MapMonsterData> result_del = (ArrayList<MapMonsterData>) result.get("del");
                for (MapMonsterData mapMonsterToDelete : result_del) {
                    Log.d("monsterDel", "id=" + String.valueOf(mapMonsterToDelete.id) + " monsterDataId="
                            + mapMonsterToDelete.getMonsterDataId());
                    removeMapMonster(mapMonsterToDelete);
                }
            }
            // A positive "del_monster_id" sets the afterBanish argument to true, and a missing key
            // leaves it false. The value is cast to Integer, so it must be stored as one.
            if (result.containsKey("add")) {
                int del_monster_id = 0;
                if (result.containsKey("del_monster_id")) {
                    del_monster_id = (Integer) result.get("del_monster_id");
                }
                ArrayList<MapMonsterData> result_add = (ArrayList<MapMonsterData>) result.get("add");

                add(result_add, del_monster_id > 0);

            }
        }
    }

    /**
     * Used for saved monsters. Outdoor and cellar monsters are first also registered with
     * OtherUserStorage's outdoor and cellar stores. Any exception there is printed and swallowed
     * so the placement step that follows still runs.
     */
    private static void add(Collection<MapMonsterData> monsters) {
        try {
            for (MapMonsterData monsterData : monsters) {
                if (monsterData.isOnOutdoorMap()) {
                    OtherUserStorage.getOutdoorMonsterStorage().add(monsterData);
                } else if (monsterData.isOnCellarMap()) {
                    OtherUserStorage.getCellarMonsterStorage().add(monsterData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        add(monsters, false);
    }

    /**
     * Sends each monster to one map. The outdoor test wins over the cellar test, and anything
     * else, friend-floor monsters included, goes through addMonsterOnFloor.
     */
    private static void add(Collection<MapMonsterData> monsters, boolean afterBanish) {
        for (MapMonsterData monsterData : monsters) {
            if (monsterData.isOnOutdoorMap()) {
                addMonsterOnOutdoorMap(monsterData);
            } else if (monsterData.isOnCellarMap()) {
                addMonsterOnCellarMap(monsterData);
            } else {
                addMonsterOnFloor(monsterData);
            }
        }
    }

    /**
     * Does nothing while the main map object has no walkerManager, so monsters that arrive earlier
     * are dropped rather than kept for later. onFriendMap selects the friend map over the
     * own-floor map.
     */
    private static void addMonsterOnFloor(MapMonsterData monster_data) {
        if (GameObjectManager.get().getMapObject().walkerManager != null) {
            boolean addToListMap;
            boolean replace;
            if (monster_data.onFriendMap) {
                addToListMap = true;
                replace = false;
                // An existing entry with the same monster data id is kept and no new object is
                // made. A different id means the row now holds another monster, so the old one
                // leaves the scene and is replaced.
                if (_monsterListOtherMap.containsKey(monster_data.id)) {
                    Log.e("addMonsterOnFloor", "_monsterListOtherMap.containsKey monster_data.id=" +
                            String.valueOf(monster_data.id));
                    if (_monsterListOtherMap.get(monster_data.id).mMonsterData.getMonsterDataId()
                            != monster_data.getMonsterDataId()) {
                        _monsterListOtherMap.get(monster_data.id).removeFromMap();
                        replace = true;
                    } else {
                        addToListMap = false;
                    }
                }
                // Example: 40 entries and an unknown row id leads to no add, while 40 entries and
                // a known row id with a new monster data id leads to a replacement.
                if ((addToListMap) && (replace || _monsterListOtherMap.keySet().size() < MAX_MONSTERS)) {
                    MapMonster monster = new MapMonster(monster_data, GameObjectManager.get().getMapObject());
                    _monsterListOtherMap.put(monster_data.id, monster);
                }
            } else {
                addToListMap = true;
                replace = false;
                // Same duplicate rule as the friend branch, applied to the player's own floor.
                if (_monsterListMainMap.containsKey(monster_data.id)) {
                    Log.e("addMonsterOnFloor", "_monsterListMainMap.containsKey monster_data.id=" +
                            String.valueOf(monster_data.id));
                    if (_monsterListMainMap.get(monster_data.id).mMonsterData.getMonsterDataId()
                            != monster_data.getMonsterDataId()) {
                        _monsterListMainMap.get(monster_data.id).removeFromMap();
                        replace = true;
                    } else {
                        addToListMap = false;
                    }
                }
                if ((addToListMap) && (replace || _monsterListMainMap.keySet().size() < MAX_MONSTERS)) {
                    MapMonster monster = new MapMonster(monster_data, GameObjectManager.get().getMapObject());
                    _monsterListMainMap.put(monster_data.id, monster);
                }
            }
        }
    }

    /**
     * Same rules as the floor path, checked against the outdoor game object's walkerManager, and
     * new MapMonsters are attached to that object.
     */
    private static void addMonsterOnOutdoorMap(MapMonsterData monster_data) {
        if (GameObjectManager.get().getOutdoorGameObject().walkerManager != null) {
            boolean addToListMap = true;
            boolean replace = false;
            if (_monsterListOutdoorMap.containsKey(monster_data.id)) {
                if (_monsterListOutdoorMap.get(monster_data.id).mMonsterData.getMonsterDataId()
                        != monster_data.getMonsterDataId()) {
                    _monsterListOutdoorMap.get(monster_data.id).removeFromMap();
                    replace = true;
                } else {
                    addToListMap = false;
                }
            }
            if (addToListMap) {
                if (replace || _monsterListOutdoorMap.keySet().size() < MAX_MONSTERS) {
                    MapMonster monster = new MapMonster(monster_data, GameObjectManager.get().getOutdoorGameObject());
                    _monsterListOutdoorMap.put(monster_data.id, monster);
                }
            }
        }
    }

    /**
     * Same duplicate and replacement rule as the other maps. Cellar entries are added without a
     * count limit.
     */
    private static void addMonsterOnCellarMap(MapMonsterData monster_data) {
        if (GameObjectManager.get().getCellarGameObject().walkerManager != null) {
            Log.d("MonsterStorage|addMonsterOnCellarMap", "monster_data=" + monster_data.getMonsterDataId());
            boolean addToListMap = true;
            if (_monsterListCellarMap.containsKey(monster_data.id)) {
                if (_monsterListCellarMap.get(monster_data.id).mMonsterData.getMonsterDataId()
                        != monster_data.getMonsterDataId()) {
                    _monsterListCellarMap.get(monster_data.id).removeFromMap();
                } else {
                    addToListMap = false;
                }
            }
            if (addToListMap) {
                MapMonster monster = new MapMonster(monster_data, GameObjectManager.get().getCellarGameObject());
                _monsterListCellarMap.put(monster_data.id, monster);
            }
        }
    }

    /**
     * Entries failing isUsedOnMap(false) are taken off the scene but stay in the map, so a later
     * call can place them again. For the player's own view, the outdoor and cellar maps are
     * refreshed as well.
     */
    public static void putMonstersOnMap(boolean isOtherPlayer) {
        if (!monstersUpdating) {
            monstersUpdating = true;
            Iterator<MapMonster> iterator;
            if (isOtherPlayer) {
                iterator = _monsterListOtherMap.values().iterator();
            } else {
                iterator = _monsterListMainMap.values().iterator();
            }
            MapMonster m;
            while (iterator.hasNext()) {
                m = iterator.next();
                if (m.isUsedOnMap(false)) {
                    m.putOnMap();
                } else {
                    m.removeFromMap();
                }
            }

            if (!isOtherPlayer) {
                putMonstersOnOutdoorMap();
                putMonstersOnCellarMap();
            }
            monstersUpdating = false;
        }
    }

    /**
     * Carries no re-entry guard of its own, and only the own-view path of putMonstersOnMap calls
     * it under the guard.
     */
    public static void putMonstersOnOutdoorMap() {
        Iterator<MapMonster> iterator = _monsterListOutdoorMap.values().iterator();
        MapMonster m;
        while (iterator.hasNext()) {
            m = iterator.next();
            if (m.isUsedOnMap(false)) {
                m.putOnMap();
            } else {
                m.removeFromMap();
            }
        }
    }

    /**
     * Same pass as putMonstersOnOutdoorMap, applied to cellar entries.
     */
    public static void putMonstersOnCellarMap() {
        Iterator<MapMonster> iterator = _monsterListCellarMap.values().iterator();
        MapMonster m;
        while (iterator.hasNext()) {
            m = iterator.next();
            if (m.isUsedOnMap(false)) {
                m.putOnMap();
            } else {
                m.removeFromMap();
            }
        }
    }

    /**
     * Picks one map from the player's current location in LiquidStorage, testing outdoor before
     * cellar. It pauses and hides only visuals that exist. Entries stay in their maps, and friend
     * monsters are not touched.
     */
    public static void hideMyMonsters() {
        if (LiquidStorage.isOnOutdoorMap()) {
            for (MapMonster m : _monsterListOutdoorMap.values()) {
                if (m != null && m.monster != null && m.monster.visual != null) {
                    m.monster.visual.pause();
                    m.monster.visual.setVisible(false);
                }
            }
        } else if (LiquidStorage.isOnCellarMap()) {
            for (MapMonster m : _monsterListCellarMap.values()) {
                if (m != null && m.monster != null && m.monster.visual != null) {
                    m.monster.visual.pause();
                    m.monster.visual.setVisible(false);
                }
            }
        } else {
            for (MapMonster m : _monsterListMainMap.values()) {
                if (m != null && m.monster != null && m.monster.visual != null) {
                    m.monster.visual.pause();
                    m.monster.visual.setVisible(false);
                }
            }
        }
    }

	/**
	 * Each monster leaves the scene before the map is cleared, because once the map is cleared
	 * those objects can no longer be reached.
	 */
	public static void clearFriendMonsters() {
		for (MapMonster m : _monsterListOtherMap.values()) {
			m.removeFromMap();
		}
		_monsterListOtherMap.clear();
	}

	/**
	 * A new map activity places the monsters again on its own maps and scene.
	 */
	public static void clearMapMonsters() {
		// Unlike clearFriendMonsters, removeFromMap is not called here. Entries are only dropped
		// from the maps.
		_monsterListMainMap.clear();
		_monsterListOtherMap.clear();
		_monsterListOutdoorMap.clear();
		_monsterListCellarMap.clear();
	}

	/**
	 * Reverses hideMyMonsters for the map the player is on, skipping entries with no monster. It
	 * then clears friend monsters, so showing one's own monsters also discards a friend's.
	 */
	public static void showMyMonsters()
	{
        if (LiquidStorage.isOnOutdoorMap())
        {
            for (MapMonster m : _monsterListOutdoorMap.values())
            {
                if (m.monster != null)
                {
                    m.monster.visual.unpause();
                    m.monster.visual.setVisible(true);
                }
            }
        }
        else if (LiquidStorage.isOnCellarMap())
        {
            for (MapMonster m : _monsterListCellarMap.values())
            {
                if (m.monster != null)
                {
                    m.monster.visual.unpause();
                    m.monster.visual.setVisible(true);
                }
            }
        }
        else
        {
            for (MapMonster m : _monsterListMainMap.values())
            {
                if (m.monster != null)
                {
                    m.monster.visual.unpause();
                    m.monster.visual.setVisible(true);
                }
            }
        }

		clearFriendMonsters();
	}

    /**
     * The map is chosen by testing outdoor, then onFriendMap, then cellar, with the own floor
     * last. The monster leaves the scene before its entry is removed. A null argument is ignored,
     * and an absent row id is logged without an error.
     */
    public static void removeMapMonster(MapMonsterData mapMonsterData) {
        if (mapMonsterData != null) {
            int rowId = mapMonsterData.id;
            if (mapMonsterData.isOnOutdoorMap()) {
                if (_monsterListOutdoorMap.containsKey(rowId)) {
                    _monsterListOutdoorMap.get(rowId).removeFromMap();
                    _monsterListOutdoorMap.remove(rowId);
                } else {
                    Log.d("MonsterStorage|removeMapMonster", "_monsterListOutdoorMap not contain rowId=" + rowId
                            + " with mapMonsterData.id=" + String.valueOf(mapMonsterData.id)
                            + " mapMonsterData.flags=" + mapMonsterData.flags);
                }
            } else if (mapMonsterData.onFriendMap) {
                if (_monsterListOtherMap.containsKey(rowId)) {
                    _monsterListOtherMap.get(rowId).removeFromMap();
                    _monsterListOtherMap.remove(rowId);
                } else {
                    Log.d("MonsterStorage|removeMapMonster", "_monsterListOtherMap not contain rowId=" + rowId
                            + " with mapMonsterData.id=" + String.valueOf(mapMonsterData.id)
                            + " mapMonsterData.flags=" + mapMonsterData.flags);
                }
            } else if (mapMonsterData.isOnCellarMap()) {
                if (_monsterListCellarMap.containsKey(rowId)) {
                    _monsterListCellarMap.get(rowId).removeFromMap();
                    _monsterListCellarMap.remove(rowId);
                } else {
                    Log.d("MonsterStorage|removeMapMonster", "_monsterListCellarMap not contain rowId=" + rowId
                            + " with mapMonsterData.id=" + String.valueOf(mapMonsterData.id)
                            + " mapMonsterData.flags=" + mapMonsterData.flags);
                }
            } else {
                if (_monsterListMainMap.containsKey(rowId)) {
                    _monsterListMainMap.get(rowId).removeFromMap();
                    _monsterListMainMap.remove(rowId);
                } else {
                    Log.d("MonsterStorage|removeMapMonster", "_monsterListMainMap not contain rowId=" + rowId
                            + " with mapMonsterData.id=" + String.valueOf(mapMonsterData.id)
                            + " mapMonsterData.flags=" + mapMonsterData.flags);
                }
            }
        }
    }

	/**
	 * Looks only at the own-floor map. Monsters whose vc is not clickable leave the scene, but
	 * their entries remain in the map.
	 */
	public static void removeMapMonsterFreezed() {
        Iterator<MapMonster> it = _monsterListMainMap.values().iterator();
        while(it.hasNext()) {
            MapMonster mapMonster = it.next();
            if (!mapMonster.vc.isClickable) {
                mapMonster.removeFromMap();
            }
        }
	}

	/**
	 * Scans the type storage for the first type with this id and returns null when none matches.
	 */
	public static MonsterTypeData getMonsterByTypeId(int typeId) {
		MonsterTypeData monster = null;
		for (MonsterTypeData item : _monsterTypeList.all()) {
			if (item.id == typeId) {
				monster = item;
				break;
			}
		}
		return monster;
	}

    /**
     * Searches the own floor, then outdoor, then cellar, and returns the first monster of this
     * type that is already on the map. Friend monsters are never searched. Within one HashMap the
     * visiting order is unspecified, so with several matches any one of them may be returned.
     */
    public static MapMonster gatMapMonsterByType(int type) {
        MapMonster monster;
        for (Integer key : _monsterListMainMap.keySet()) {
            monster = _monsterListMainMap.get(key);
            Log.d("vvv|gatMapMonsterByType", "type=" + monster.mMonsterData.getMonsterData().typeId + " id=" + monster.mMonsterData.getMonsterDataId());
            if (monster.mMonsterData.getMonsterData().typeId == type) {
                if (monster.getAlreadyOnMap()) {
                    return monster;
                }
            }
        }

        for (Integer key : _monsterListOutdoorMap.keySet()) {
            monster = _monsterListOutdoorMap.get(key);
            Log.d("vvv|gatMapMonsterByType", "type=" + monster.mMonsterData.getMonsterData().typeId + " id=" + monster.mMonsterData.getMonsterDataId());
            if (monster.mMonsterData.getMonsterData().typeId == type) {
                if (monster.getAlreadyOnMap()) {
                    return monster;
                }
            }
        }

        for (Integer key : _monsterListCellarMap.keySet()) {
            monster = _monsterListCellarMap.get(key);
            Log.d("vvv|gatMapMonsterByType", "type=" + monster.mMonsterData.getMonsterData().typeId + " id=" + monster.mMonsterData.getMonsterDataId());
            if (monster.mMonsterData.getMonsterData().typeId == type) {
                if (monster.getAlreadyOnMap()) {
                    return monster;
                }
            }
        }
        return null;
    }

    /**
     * Finds a monster already placed on the main, outdoor or cellar map.
     *
     * @param id - monster data id to match
     */
    public static MapMonster gatMapMonsterById(int id) {
        MapMonster monster;
        for (Integer key : _monsterListMainMap.keySet()) {
            monster = _monsterListMainMap.get(key);
            if (monster != null) {
                if (monster.mMonsterData != null) {
                    if (monster.mMonsterData.getMonsterDataId() == id) {
                        if (monster.getAlreadyOnMap()) {
                            return monster;
                        }
                    }
                }
            }
        }

        for (Integer key : _monsterListOutdoorMap.keySet()) {
            monster = _monsterListOutdoorMap.get(key);
            if (monster != null) {
                if (monster.mMonsterData != null) {
                    if (monster.mMonsterData.getMonsterDataId() == id) {
                        if (monster.getAlreadyOnMap()) {
                            return monster;
                        }
                    }
                }
            }
        }

        for (Integer key : _monsterListCellarMap.keySet()) {
            monster = _monsterListCellarMap.get(key);
            if (monster != null) {
                if (monster.mMonsterData != null) {
                    if (monster.mMonsterData.getMonsterDataId() == id) {
                        if (monster.getAlreadyOnMap()) {
                            return monster;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Floor monsters are looked up in the main map, outdoor ones in the outdoor map and cellar ones
     * in the cellar map. Global monsters are searched across all areas through gatMapMonsterById.
     * Any other monster yields false.
     */
    public static boolean isMonsterRunOnMap(MonsterData monsterData) {
        // Only the first matching kind is searched, in the order floor, outdoor, cellar, global. A
        // monster that reports several kinds is looked up in one place only.
        if (monsterData.isFloor()) {
            MapMonster mapMonster;
            for (Integer key : _monsterListMainMap.keySet()) {
                mapMonster = _monsterListMainMap.get(key);
                if (mapMonster != null) {
                    if (mapMonster.mMonsterData != null) {
                        if (mapMonster.mMonsterData.getMonsterDataId() == monsterData.id) {
                            if (mapMonster.getAlreadyOnMap()) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (monsterData.isOutdoor()) {
            MapMonster mapMonster;
            for (Integer key : _monsterListOutdoorMap.keySet()) {
                mapMonster = _monsterListOutdoorMap.get(key);
                if (mapMonster != null) {
                    if (mapMonster.mMonsterData != null) {
                        if (mapMonster.mMonsterData.getMonsterDataId() == monsterData.id) {
                            if (mapMonster.getAlreadyOnMap()) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (monsterData.isCellar()) {
            MapMonster mapMonster;
            for (Integer key : _monsterListCellarMap.keySet()) {
                mapMonster = _monsterListCellarMap.get(key);
                if (mapMonster != null) {
                    if (mapMonster.mMonsterData != null) {
                        if (mapMonster.mMonsterData.getMonsterDataId() == monsterData.id) {
                            if (mapMonster.getAlreadyOnMap()) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (monsterData.isGlobal()) {
            return gatMapMonsterById(monsterData.id) != null;
        }

        return false;
    }

    /**
     * Copies the user monsters into a HashSet so that add works on a snapshot of the storage.
     * Elements that are equal under equals and hashCode are merged into one.
     */
    public static void loadSavedMonsters() {
        HashSet<MapMonsterData> copy = new HashSet<MapMonsterData>(UserMonsterStorage.get().all());

        add(copy);
    }

	/**
	 * A non-static inner class, so it needs an enclosing MonsterStorage. That is why the
	 * constructor creates it.
	 */
	public class MonsterTypesStorage extends AbstractIntKeyStorage<MonsterTypeData> {

        public MonsterTypesStorage() {
            super("monster_types");
        }

        @Override
		protected MonsterTypeData fillData(NodeCursor cursor) throws Exception {
            return new MonsterTypeData(cursor);
        }
    }
}
