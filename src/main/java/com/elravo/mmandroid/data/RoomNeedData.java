/*
 * A room requirement whose two private values mean different things by type. ARTIFACT uses value1
 * as artikul id and value2 as count; ROOM uses value1 as room id and value2 as master level;
 * MAP_OBJECT uses value1 as map artefact id. Each getter returns its value regardless of type.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;

import java.io.Serializable;

public class RoomNeedData extends AbstractDatas.IntKeyStorageData implements Serializable
{

	private static final long		serialVersionUID	= -1571671306883036980L;
	public String					type;
	private int							value1;
	private int							value2;
	public int                       roomId;

	public static final String	TYPE_ARTIFACT		= "ARTIFACT";
	public static final String	TYPE_ROOM_ML		= "ROOM";
	public static final String	TYPE_MAP_OBJECT	    = "MAP_OBJECT";

	public RoomNeedData(String needType, int val1, int val2)
	{
		this.type = needType;
		this.value1 = val1;
		this.value2 = val2;
	}

	/**
	 * Copies type and both values; roomId is not copied and keeps 0.
	 */
	public RoomNeedData(RoomNeedData rnd)
	{
		this.type = rnd.type;
		this.value1 = rnd.value1;
		this.value2 = rnd.value2;
	}

	public int getArtikulId()
	{
		if(type == TYPE_MAP_OBJECT)
		{
		}
		return value1;
	}

	public int getArtikulCount()
	{
		return value2;
	}

	public int getMapArtId()
	{
		return value1;
	}

	public int getRoomId()
	{
		return value1;
	}

	public int getRoomML()
	{
		return value2;
	}
}
