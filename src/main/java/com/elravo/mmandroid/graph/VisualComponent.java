/*
 * Contract for a visual that can be attached, detached, paused, placed, and told of a
 * GraphWalker's emerge, idle, move and remove phases.
 */
package com.elravo.mmandroid.graph;

import android.graphics.PointF;

public interface VisualComponent {
	void attach();
	void detach();
	void pause();
	void unpause();
	void onRemove(GraphWalker walker);
	void place(PointF position);
	void onEmerge(GraphWalker walker);
	void onIdle(GraphWalker walker);
	void onMove(PointF from, PointF to, GraphWalker walker);
}
