/*
 * Plain holder for an invite to a friend's boss fight, carrying the ids involved and an optional
 * wall-message listener.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.wall.WallMessagePost;

public class UserBossInviteData 
{
	public  int     id;
	public  int     friendId;
	public  int     tbossId;
	public  int     friendBossId;
	
	public WallMessagePost.WallMessageListener listener = null;
	
}
