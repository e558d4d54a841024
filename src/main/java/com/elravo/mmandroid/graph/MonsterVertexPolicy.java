/*
 * On reaching a vertex named mtrack, the walker restarts at a new monster start vertex. At any
 * other vertex it goes on walking.
 */
package com.elravo.mmandroid.graph;

public class MonsterVertexPolicy implements GraphWalker.VertexPolicy {

	@Override
	public void onVertex(Vertex v, GraphWalker w) {
		if (v.name.equals("mtrack")) {
			w.start(w.graph.selectMonsterStartVertex());
		} else {
			w.selectNextVertex();
		}
	}
}
