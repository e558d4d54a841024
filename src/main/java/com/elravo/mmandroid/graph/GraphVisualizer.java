/*
 * Draws a graph's links as red lines, all children of one entity that callers attach to a
 * container or detach from it.
 */
package com.elravo.mmandroid.graph;

import java.util.LinkedList;
import java.util.List;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.primitive.Line;

public class GraphVisualizer {
	private IEntity graphEntity;
	public GraphVisualizer(Graph g) {
		List<Vertex> marked = new LinkedList<Vertex>();
		graphEntity = new Entity();
		int i = 0;
		for (Vertex v : g.vertexList) {
			i++;
			if(!marked.contains(v)) {
				for (Link l : g.linkList) {
					// A link is skipped only when both of its ends are marked. With links A-B and
					// B-C, vertex A draws both, and vertex B then draws B-C again.
					if(marked.contains(l.first) && marked.contains(l.second)) {
						continue;
					}
					float pX1 = l.first.position.x;
					float pY1 = l.first.position.y;
					float pX2 = l.second.position.x;
					float pY2 = l.second.position.y;
					
					Line edge = new Line(pX1, pY1, pX2, pY2);
					edge.setColor(1, 0, 0);
					graphEntity.attachChild(edge);
				}
				marked.add(v);
			}
		}
	}
	
	public void attach(IEntity atContainer) {
		atContainer.attachChild(graphEntity);
	}
	
	public void detach(IEntity atContainer) {
		atContainer.detachChild(graphEntity);
	}
}
