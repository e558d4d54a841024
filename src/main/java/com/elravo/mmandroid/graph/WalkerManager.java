/*
 * Attaches walkers at monster start vertices of one graph and counts them. Removing null only logs
 * and leaves the count unchanged.
 */
package com.elravo.mmandroid.graph;

import android.util.Log;

public class WalkerManager {
	private Graph graph;
	private int count = 0;

	public WalkerManager(Graph g) {
		graph = g;
	}

	public void addMonster(GraphWalker w) {
		w.attach(graph.selectMonsterStartVertex());
		count++;
	}

	public void remove(GraphWalker w) {
		if(w == null) {
			Log.e("monster", "null");
		} else {
			w.detach();
			count--;
		}
	}
	
	public int getCount() {
		return count;
	}
}
