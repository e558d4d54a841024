/*
 * A graph node whose fields are set once through Builder. If not set, name defaults to an empty
 * string and links to a new empty list. links() stores the list it is given as-is, so the caller
 * and the vertex share that list.
 */
package com.elravo.mmandroid.graph;

import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

public class Vertex {
	public final int id;
	public final List<Link> links;
	public final String name;
	public final PointF position;

	private Vertex(Builder builder) {
		this.id = builder.id;
		this.links = builder.links;
		this.name = builder.name;
		this.position = builder.position;
	}

	public static class Builder {

		private final int id;
		private final PointF position;

		private String name = "";
		private List<Link> links = new LinkedList<Link>();

		public Builder(int id, PointF position) {
			super();
			this.id = id;
			this.position = position;
		}

		public Builder links(List<Link> links) {
			this.links = links;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Vertex build() {
			return new Vertex(this);
		}
	}
	
}
