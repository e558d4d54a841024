/*
 * Persists the player's map monsters in the user_monsters table and keeps two in-memory indexes
 * over them: one keyed by monster data id (negated for friend-map monsters), one that separates
 * friend-map monsters from the player's own. After a row is loaded, postFillData also registers
 * outdoor and cellar monsters with OtherUserStorage. The removal methods find entries through the
 * id index or the object map, detach each one through MonsterStorage.removeMapMonster where shown,
 * and then drop it by row id. leaveOnlyMonsterIds combines getMonsterIds and removeByMonsterId to
 * prune ids absent from a given collection when their hp is spent.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.MapMonsterData;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.OtherUserStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserMonsterStorage extends AbstractIntKeyUserStorage<MapMonsterData> {
    /**
     * Positions in the indexes array below; listByIndex and the key-set lookup rely on this order.
     */
    public static final int INDEX_MINE_MONSTERS_BY_ID = 0;
    public static final int INDEX_IS_FRIENDS_MONSTERS = 1;

    /**
     * Set by the constructor, so get() returns null until a storage is built and the most recently
     * built one afterwards.
     */
    private static UserMonsterStorage _instance = null;
    public static UserMonsterStorage get() { return _instance; }

    public UserMonsterStorage(SQLiteDatabase db) {
        super(db, "user_monsters", "monster_id,flags,hp,dtime,from_user_id,from_user_monster_id,ctime");
        _instance = this;

        indexes = new AbstractIndexes.IAbstractIndex[]{
                new AbstractIndexes.HashedIntIndex<MapMonsterData>() {
                    // Example: data id 42 gives key 42 for an own monster and -42 for a friend-map
                    // one, so both share one index without clashing.
                    @Override
                    public Integer getIndexKey(MapMonsterData object) {
                        // friend map monsters are keyed by the negated id
                        if (object.onFriendMap)
                            return -object.getMonsterDataId();
                        else
                            return object.getMonsterDataId();
                    }
                },
                new AbstractIndexes.SimpleCheckIntIndex<MapMonsterData>(){
                    @Override
                    public boolean check(MapMonsterData object, Integer value) {
                        // Query value 1 selects friend-map monsters; any other value, 0 included,
                        // selects the player's own.
                        if (value == 1) {
                            return object.onFriendMap;
                        }
                        else
                        {
                            return !object.onFriendMap;
                        }
                    }
                }
        };
    }

    @Override
    protected boolean fillSaveData(MapMonsterData object, ContentValues map) {
        // Keys follow the column names passed to the constructor.
        map.put("monster_id", object.getMonsterDataId());
        map.put("flags", object.flags);
        map.put("hp", object.getHp());
        map.put("dtime", object.dTime);
        map.put("from_user_id", object.fromUserID);
        map.put("from_user_monster_id", object.fromUserMonsterID);
        map.put("ctime", object.ctime);
        return true;
    }

    @Override
    protected boolean postFillData(MapMonsterData object) {
        // Runs for each loaded row before the base class handling, whose result is returned.
        if (object.isOnOutdoorMap())
            OtherUserStorage.getOutdoorMonsterStorage().add(object);
        if (object.isOnCellarMap())
            OtherUserStorage.getCellarMonsterStorage().add(object);
        return super.postFillData(object);
    }

    @Override
    protected MapMonsterData fillData(AbstractWindowedCursor cursor) throws Exception {
        return new MapMonsterData(cursor);
    }

    /**
     * Example: monsterId 7 with onFriend true collects entries under keys 7 and -7. They are
     * copied into a separate list, so the loop does not walk the collections returned by
     * listByIndex while removing.
     */
    public void removeByMonsterId(int monsterId, boolean onFriend) {
        List<MapMonsterData> delList = new ArrayList<MapMonsterData>();
        Collection<MapMonsterData> items1 = listByIndex(INDEX_MINE_MONSTERS_BY_ID, monsterId);
        if(items1 != null && items1.size() > 0) {
            delList.addAll(items1);
        }
        if(onFriend) {
            Collection<MapMonsterData> items2 = listByIndex(INDEX_MINE_MONSTERS_BY_ID, -monsterId);
            if (items2 != null && items2.size() > 0) {
                delList.addAll(items2);
            }
        }
        // Each entry is detached from MonsterStorage first and then removed from this storage by
        // its row id.
        while(delList.size() > 0) {
            MonsterStorage.removeMapMonster(delList.get(0));
            remove(delList.get(0).id);
            delList.remove(0);
        }
    }

    public void leaveOnlyMonsterIds(Collection<Integer> monsterIds, boolean friendMonsters) {
        Set<Integer> overIds = new HashSet<Integer>();
        // With 1, friend ids come back un-negated and merge with own ids; with 0, only own ids are
        // returned.
        Set<Integer> thisIds = getMonsterIds(friendMonsters ? 1 : 0);

        for(Integer id: thisIds) {
            if (!monsterIds.contains(id)) {
                overIds.add(id);
            }
        }

        for(Integer id: overIds) {
            List<MapMonsterData> delList = new ArrayList<MapMonsterData>();
            delList.addAll(listByIndex(INDEX_MINE_MONSTERS_BY_ID, id));
            if (delList.size() > 0) {
                // Only the first entry under the positive key is checked; removal happens only
                // when its hp is zero or below.
                if (delList.get(0)._hp <= 0) {
                    removeByMonsterId(id, friendMonsters);
                }
            }
        }
    }

    /**
     * Example keys {5, -5, -9}: type 0 gives {5}; type 1 gives {5, 9}; any other value gives {5,
     * -5, -9}. Key 0 is never returned by the first branch.
     */
    public Set<Integer> getMonsterIds(int onFriendTyp) {
        Set<Integer> ret = new HashSet<Integer>();
        for(Integer id: (Set<Integer>) ((AbstractIndexes.IIndex) indexes[INDEX_MINE_MONSTERS_BY_ID]).keySet()) {
            if (id > 0) {
                ret.add(id);
            } else if (onFriendTyp != 0) {
                if (onFriendTyp == 1)
                    ret.add(-id);
                else
                    ret.add(id);

            }
        }
        return ret;
    }

    public void removeRandomMonsters() {

        // Keys are copied first, so the scan does not iterate the live map.
        List<Integer> monsterIds = new ArrayList<Integer>(objects.keySet());

        List<Integer> monsterIdsToDel = new ArrayList<Integer>();

        for (Integer id : monsterIds) {
            MapMonsterData monster = this.getData(id);
            if(monster != null && monster._hp <= 0) {
                monsterIdsToDel.add(id);
            }
        }

        // All spent monsters (hp zero or below) go in one call; an exception is printed and
        // swallowed, leaving the entries in place.
        try {
            get().removeListId(monsterIdsToDel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
