/*
 * A plain mutable record for one wall message whose fields are set directly by other code. type
 * holds one of the TYPE_ constants, and isValidByType accepts only the four request and text
 * types, rejecting TYPE_NONE and any unknown number.
 */
package com.elravo.mmandroid.wall;

public class WallMessageData 
{
	public static final int TYPE_NONE = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_GIFT_REQUEST = 2;
	public static final int TYPE_CHEST_REQUEST = 3;
	public static final int TYPE_BOSS_REQUEST = 4;
	
	public static final int CONST_ACTIVE = 1;
	public static final int CONST_INACTIVE = 0;
	
	public int id;
	public int type;
	
	public int uid;
	public int avatarId;
	public int friendliness;
	public int level;
	public int exp;
	public long ctime;
	public String userNick;
	public int companyName;
	public String text;
	/**
	 * WallCell treats any value above CONST_INACTIVE as active.
	 */
	public int active;
	public String code;
	public int bossId;
	public int tbossId;
	
	public boolean isValidByType()
	{
		switch( type )
		{
			case TYPE_TEXT:
			case TYPE_GIFT_REQUEST:
			case TYPE_CHEST_REQUEST:
			case TYPE_BOSS_REQUEST:
				return true;
			
			case TYPE_NONE:
			default:
				return false;
		}
	}
}
