package com.elravo.mmandroid.social.competition;

/**Class is used to store FB competition status**/

public class CompetitionData {
	public int id;
	public long startTime;
	public long endTime;
	/**
	 * Index 0..2 holds places 1..3; entries stay null when the server sends no such place.
	 */
	public String[] topUid = new String[3];
	public String[] topFBID = new String[3];
	public String[] topName = new String[3];
	public String[] topExp = new String[3];	
	/**
	 * 1-based place of this user among the top three, or null when not among them.
	 */
	public Integer winnerPlace = null;	
}
