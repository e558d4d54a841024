/*
 * Builds a fixed test graph in code rather than from XML: a star whose vertex 3 is the hub, linked
 * to vertices 2, 4 and 6 by links 0, 1 and 5. The links are made first with ids only, and their
 * vertex references are set after the vertices exist.
 */
package com.elravo.mmandroid.graph;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GraphStubLoader {

	public static Graph load() {
		List<Link> links = new LinkedList<Link>();
		HashMap<Integer, Link> linkHash = new HashMap<Integer, Link>();
		
		Link l1 = new Link(0, false, false, 2, 3);
		links.add(l1);
		
		Link l2 = new Link(1, false, false, 3, 4);
		links.add(l2);

		Link l3 = new Link(5, false, false, 3, 6);
		links.add(l3);
		
		List<Vertex> vertexes = new LinkedList<Vertex>();
		HashMap<Integer, Vertex> vertexHash = new HashMap<Integer, Vertex>();
		
		Vertex v1 = new Vertex.Builder(2, new PointF(-100, -100)).links(new LinkedList<Link>(Arrays.asList(new Link[]{l1}))).name("test").build();
		Vertex v2 = new Vertex.Builder(3, new PointF(100, 200)).links(new LinkedList<Link>(Arrays.asList(new Link[]{l1, l2, l3}))).name("test").build();
		Vertex v3 = new Vertex.Builder(4, new PointF(150, 250)).links(new LinkedList<Link>(Arrays.asList(new Link[]{l2}))).name("test").build();
		Vertex v4 = new Vertex.Builder(6, new PointF(100, 250)).links(new LinkedList<Link>(Arrays.asList(new Link[]{l3}))).name("test").build();
		
		vertexes.add(v1);
		vertexes.add(v2);
		vertexes.add(v3);
		vertexes.add(v4);
		
		// This does by hand what GraphLoader's restoreLinkRelations does, joining each link's ends
		// to the built vertices.
		l1.first = v1;
		l1.second = v2;
		
		l2.first = v2;
		l2.second = v3;
		
		l3.first = v2;
		l3.second = v4;
		
		
		return new Graph(vertexes, links);
	}
	
}
