/*
 * Pairs an artikul id with a count in two public fields.
 */
package com.elravo.mmandroid.common;

public class CraftData {
	public int artikulId;
	public int count;

	public CraftData (int artikulId, int count) {
		this.artikulId = artikulId;
		this.count = count;
	}
}
