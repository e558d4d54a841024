/*
 * Moves a walker over a graph one vertex at a time, with control passing back and forth between it
 * and its visual component. start places the walker and posts onEmerge; finishEmerge picks a
 * target and calls onIdle; finishIdle calls onMove; finishMove shifts from and previous and hands
 * the vertex to the VertexPolicy, which usually calls selectNextVertex again. A queued path is
 * used up before any random choice is made. updateGraph switches graphs and queues a route into
 * the new graph when the walker stands outside it.
 */
package com.elravo.mmandroid.graph;

import com.elravo.mmandroid.data.LiquidStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class GraphWalker {

	public Graph graph;
	public Vertex from;
	public Vertex previous;
	public Vertex to;
	public WalkerVisualComponent visual;
	public VertexPolicy vertexPolicy;

	private LinkedList<Vertex> path = new LinkedList<Vertex>();

	public GraphWalker(Graph g, WalkerVisualComponent vc, VertexPolicy vp) {
		this.graph = g;
		visual = vc;
		vertexPolicy = vp;
	}

	void finishEmerge() {
		selectNextVertex();
	}

	void finishIdle() {
		visual.onMove(from.position, to.position, this);
	}

	void finishMove() {
		previous = from;
		from = to;
		vertexPolicy.onVertex(from, this);
	}

	void finishRemove() {
		visual.detach();
	}

	/**
	 * A random step leaves out previous, so the walker does not turn back. If that leaves no
	 * choice, previous is added and the walker goes back the way it came.
	 */
	void selectNextVertex() {
		if (path.size() > 0) {
			to = path.removeFirst();
			visual.onIdle(this);
		} else {
			List<Vertex> possibleVertexes;
			if (previous != null) {
				possibleVertexes = graph.getConnectedVertexesExcludeId(from,
					previous.id);
			} else {
				possibleVertexes = graph.getConnectedVertexes(from);
			}
			
			if(possibleVertexes.size() == 0) {
				possibleVertexes.add(previous);
			}
			
			Random r = new Random();
			int nextVertexIndex = r.nextInt(possibleVertexes.size());
			to = possibleVertexes.get(nextVertexIndex);
			visual.onIdle(this);
		}
	}

	public void attach(Vertex v) {
		start(v);
		visual.attach();
	}

	void start(Vertex v) {
		from = v;
		previous = null;
		to = null;
		visual.place(from.position);

		// onEmerge runs later, on the engine's update thread, not inside this call.
		LiquidStorage.getActivity().runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				visual.onEmerge(GraphWalker.this);
			}
		});
	}

	public void detach() {
		// Clicks are turned off at once, before the posted onRemove runs.
		visual.isClickable = false;
		LiquidStorage.getActivity().runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				visual.onRemove(GraphWalker.this);
			}
		});
	}

	public Vertex selectStartVertex() {
		return Graph.selectRandomVertex(graph.vertexList);
	}
	

	// Breadth-first search for the nearest vertex that belongs to newGraph;
	// the route found is queued in path.
	private boolean makeGraphPath(Vertex at, Graph newGraph) {
		// This is a breadth-first search: routes are taken from the front of the queue and added
		// at its end. Each route is a list of indexes into the current graph's vertexList, and
		// flags marks the indexes already queued. at must be in the current graph.
		boolean[] flags = new boolean[this.graph.vertexList.size()];
		Arrays.fill(flags, false);
		int idx = this.graph.vertexList.indexOf(at);
		flags[idx] = true;
		LinkedList<ArrayList<Integer>> stack = new LinkedList<ArrayList<Integer>>();
		List<Integer> nearest = new ArrayList<Integer>();
		ArrayList<Integer> p = new ArrayList<Integer>();
		p.add(idx);
		stack.addLast(p);

		while (stack.size() > 0) {
			ArrayList<Integer> route = stack.removeFirst();
			idx = route.get(route.size() - 1);
			nearest.clear();
			Iterator<Vertex> it = this.graph
					.getConnectedVertexes(
							this.graph.vertexList.get(idx)).iterator();

			while (it.hasNext()) 
			{
				Vertex v = it.next();
				// The search stops at the first neighbour found in newGraph. For at=A on A-B-C
				// with only C in newGraph, route [A,B] is taken and path becomes A, B, C, so at
				// itself is queued first.
				if (newGraph.vertexList.contains(v)) {

					for (Integer index : route) {
						path.addLast(this.graph.vertexList.get(index));
					}

					path.addLast(v);

					return true;
				}

				int vidx = this.graph.vertexList.indexOf(v);
				if (!flags[vidx]) {
					flags[vidx] = true;
					ArrayList<Integer> n = new ArrayList<Integer>(route);
					n.add(vidx);
					stack.addLast(n);
				}
			}
		}

		return false;
	}

	public void updateGraph(Graph newGraph) {
		Vertex at;
		// The search starts from where the walker will end up: its target while moving, otherwise
		// its current vertex, or the last vertex of any queued path.
		if (to == null) {
			at = from;
		} else {
			at = to;
		}
		
		if(path.size() > 0) {
			at = path.getLast();
		}

		if (!newGraph.vertexList.contains(at)) {
			boolean makePath = makeGraphPath(at, newGraph);
			if(makePath) {
				this.graph = newGraph;
				return;
			} else {
				// With no route into the new graph, the walker is removed, yet it still takes the
				// new graph.
				detach();
				this.graph = newGraph;
				return;
			}
		} else {
			this.graph = newGraph;
			return;
		}
	}

	public interface VertexPolicy {
		abstract public void onVertex(Vertex v, GraphWalker w);
	}
}
