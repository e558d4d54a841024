/*
 * An edge between two vertices with a blocked flag for each end. The ids are fixed at
 * construction, and first and second are filled in later by loaders once the vertices exist.
 */
package com.elravo.mmandroid.graph;

public class Link {
	public final Integer id;
	public Boolean isFirstBlocked;
	public Boolean isSecondBlocked;
	public final Integer firstId;
	public final Integer secondId;
	public Vertex first;
	public Vertex second;
	
	public Link(Integer id, Boolean isFirstBlocked, Boolean isSecondBlocked, Integer firstId, Integer secondId) {
		this.id = id;
		this.isFirstBlocked = isFirstBlocked;
		this.isSecondBlocked = isSecondBlocked;
		this.firstId = firstId;
		this.secondId = secondId;
	}
}
