/*
 * Keeps an in-memory list of another user's map monsters and looks them up by two different keys:
 * the entry's own id field and its monster-data id from getMonsterDataId(). add fills a zero id
 * with one above the current maximum, so ids stay distinct as long as callers pass either zero or
 * an unused value. refreshMonsterData builds on getMonsterIds and removeByMonsterDataId to prune
 * by monster-data id, while getData and remove work on the entry id.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.util.Log;

import com.elravo.mmandroid.data.MapMonsterData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OtherUserMonsterStorage {

	private List<MapMonsterData> monsters = new ArrayList<MapMonsterData>();
	
	public void add(MapMonsterData monster){
		
		// A zero id counts as unassigned: with stored ids 3 and 7 the new monster gets 8, and in
		// an empty store it gets 1.
		if(monster.id.intValue() == 0){
			monster.id = getMaxId() + 1;
		}
		
		monsters.add(monster);
	}

	private int getMaxId() {

		int max = 0;
		
		for(MapMonsterData m : monsters){
			if(m.id.intValue() > max){
				max = m.id.intValue();
			}
		}
		
		return max;
	}

	/**
	 * Counts entries by monster-data id, not entry id; the unmodifiable wrapper is a read-only
	 * view over the same list, so the loop sees the live contents.
	 */
	public int getCountMonsters(int monsterId) {
		
		int res = 0;
		
		List<MapMonsterData> unmodMonstersList = Collections.unmodifiableList(monsters);
	    for(MapMonsterData mmd : unmodMonstersList){
	    	
	    	if(mmd.getMonsterDataId()  == monsterId){
	    		res++;
	    	}
	    	
	    }
		
		return res;
	
	}
	
	synchronized public List<MapMonsterData> myMonstersById(int monsterId) {
		
		List<MapMonsterData> result = new ArrayList<MapMonsterData>();
		
	    for(MapMonsterData mmd : monsters){
	    	
	    	if(mmd.getMonsterDataId()  == monsterId){
	    		result.add(mmd);
	    	}
	    	
	    }
		
		return result;
	}
	
	public MapMonsterData getData(int id){
		
		MapMonsterData res = null;
		
		for(MapMonsterData mmd : monsters){
			if(mmd.id.intValue() == id){
				res = mmd;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Removes only the first entry with this entry id and reports whether one was found;
	 * removeByMonsterDataId below removes every match instead.
	 */
	public boolean remove(int id){
		
		boolean result = false;
		
		MapMonsterData mmd;
		for ( Iterator<MapMonsterData> it = monsters.iterator() ; it.hasNext() ; ) {
			mmd = it.next();
			
			if(mmd.id.intValue() == id){
				it.remove();
				result = true;
				break;
			}
		}
		
		return result;
	}

	public void removeByMonsterDataId(int id) {
		MapMonsterData mmd;
		for ( Iterator<MapMonsterData> it = monsters.iterator() ; it.hasNext() ; ) {
			mmd = it.next();
			
			if(mmd.getMonsterDataId() == id){
				it.remove();
			}
		}
		
	}
	
	/**
	* Удаляет все монстры, которых нет в коллекции
	 */
	public void refreshMonsterData(Collection<Integer> keepMonsterIds) {

		// Each stored monster-data id absent from keepMonsterIds is collected once, then every
		// entry carrying it is removed in a second pass.
		HashSet<Integer> removeIds = new HashSet<Integer>();
		Set<Integer> storedMonsterDataIds = getMonsterIds();
		
		Iterator<Integer> it = storedMonsterDataIds.iterator();
		while (it.hasNext()) {
			Integer aMonsterDataId = it.next();
			
			if (!keepMonsterIds.contains(aMonsterDataId))
				removeIds.add(aMonsterDataId);
		}
		
		it = removeIds.iterator();
		while (it.hasNext()) {
			Integer aMonsterDataId = it.next();

			removeByMonsterDataId(aMonsterDataId);
		}
	}

	/**
	 * Returns the distinct monster-data ids present, not the entry ids; an empty store gives an
	 * empty set.
	 */
	public Set<Integer> getMonsterIds() {
		HashSet<Integer> result = new HashSet<Integer>();

		for (MapMonsterData md : monsters) {
				result.add(md.getMonsterDataId());
		}

		return result;
	}

	public void clear() {
		monsters.clear();
	}

	
	public void printAll() {
		
		for (MapMonsterData md : monsters) {
			Log.d("vvv|OtherUserMonsterStorage", "monster= id="+md.getId() + " , monster.getMonsterDataId()=" + md.getMonsterDataId());
		}
		
	}
}
