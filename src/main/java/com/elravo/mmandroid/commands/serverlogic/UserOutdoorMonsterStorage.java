/*
 * Keeps an in-memory list of map monster entries, each identified by its own id and grouped by a
 * monster data id. add gives an entry with id 0 the next free id before storing it, and the
 * lookup, removal and refresh methods scan the list linearly by one of those two ids. Several
 * readers iterate a copy of the list rather than the list itself.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;

import com.elravo.mmandroid.data.MapMonsterData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserOutdoorMonsterStorage {

    private List<MapMonsterData> monsters = new ArrayList<MapMonsterData>();


    /**
     * Duplicate ids are ignored silently: if an entry with the resolved id already exists, nothing
     * is added and obj keeps its original id.
     */
    public void add(MapMonsterData obj) {
        int id = 0;
        if (obj.id != 0) {
            id = obj.id;
        } else {
            // New ids follow the current maximum; with stored ids 3 and 7 the new entry gets 8,
            // and with an empty list it gets 1.
            id = getMaxId() + 1;
        }

        if (getData(id) == null) {
            if (obj.id == 0) {
                obj.id = id;
            }
            monsters.add(obj);

        }

    }

    /**
     * Returns 0 for an empty list; ids below 1 never raise the result.
     */
    private int getMaxId() {
        List<MapMonsterData> tmp = new ArrayList<MapMonsterData>(monsters);
        int r = 0;
        for (MapMonsterData d : tmp) {
            if (d.id > r) r = d.id;
        }
        tmp.clear();
        return r;
    }


    /**
     * Returns a new list, so callers may change it without affecting the stored entries.
     */
    public List<MapMonsterData> myMonstersById(int monster_data_id) {
        List<MapMonsterData> tmp = new ArrayList<MapMonsterData>(monsters);
        List<MapMonsterData> ret = new ArrayList<MapMonsterData>();

        for (MapMonsterData monster : tmp) {
            if (monster.getMonsterDataId() == monster_data_id) {
                ret.add(monster);
            }
        }
        tmp.clear();
        return ret;
    }


    /**
     * Matches by monster data id, not by entry id, so any entry of the same monster kind counts.
     */
    public boolean contain(MapMonsterData obj) {
        return myMonstersById(obj.getMonsterDataId()).size() > 0;
    }


    /**
     * Returns the first entry with this id, or null when none exists.
     */
    public MapMonsterData getData(int id) {
        MapMonsterData res = null;
        List<MapMonsterData> tmp = new ArrayList<MapMonsterData>(monsters);

        for (MapMonsterData d : monsters) {
            if (d.id == id) {
                res = d;
                break;
            }
        }
        tmp.clear();
        return res;
    }

    /**
     * Removes at most one entry and reports whether one was found.
     */
    public boolean remove(int id) {
        boolean res = false;
        Iterator<MapMonsterData> iter = monsters.iterator();
        while (iter.hasNext()) {
            MapMonsterData data = iter.next();
            if (data.id == id) {
                iter.remove();
                res = true;
                break;
            }
        }
        return res;
    }


    public void removeByMonsterDataId(int monster_data_id) {
        Iterator<MapMonsterData> iter = monsters.iterator();
        while (iter.hasNext()) {
            MapMonsterData data = iter.next();
            if (data.getMonsterDataId() == monster_data_id) {
                iter.remove();
            }
        }
    }


    /**
     * Keeps only monster kinds listed in monster_data_ids; with stored kinds {1, 2, 5} and a
     * collection [2], every entry of kinds 1 and 5 is removed.
     */
    public void refreshMonsterData(Collection<Integer> monster_data_ids) {
        HashSet<Integer> monster_data_ids_to_remove = new HashSet<Integer>();


        // getMonsterIds returns a fresh set, and removal happens in a second loop after the kinds
        // to drop are collected.
        Set<Integer> alreadAdded = getMonsterIds();

        for (Integer v : alreadAdded) {
            if (!monster_data_ids.contains(v)) {
                monster_data_ids_to_remove.add(v);
            }
        }


        for (Integer v : monster_data_ids_to_remove) {
            removeByMonsterDataId(v);
        }
    }


    public Set<Integer> getMonsterIds() {

        List<MapMonsterData> tmp = new ArrayList<MapMonsterData>(monsters);

        HashSet<Integer> ids = new HashSet<Integer>();

        for (MapMonsterData d : tmp) {
            ids.add(d.getMonsterDataId());
        }
        tmp.clear();
        return ids;
    }


    public void clear() {
        monsters.clear();
    }

    public void printAll() {
        for (MapMonsterData d : monsters) {
            Log.d("vvv|OtherOutdoorMonsterStorage|printAll", "monster= id=" + d.getId() + " , monster.getMonsterDataId()=" + d.getMonsterDataId());
        }
    }
}
