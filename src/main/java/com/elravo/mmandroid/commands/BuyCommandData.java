/*
 * Plain holder for an artikul id, a count and an in-room flag.
 */
package com.elravo.mmandroid.commands;

public class BuyCommandData {
	
	public int artikulId;
	
	public int count;
	
	public boolean inRoom;
	
	public BuyCommandData(int artikulId, int count, boolean inRoom) {
		this.artikulId = artikulId;
		this.count = count;	
		this.inRoom = inRoom;
	}
}
