/*
 * Serializable drop entry holding an artikul id, a count, a drop weight and a probability. It is
 * filled from a string map, copied from another entry, or built from the four values. The artikul
 * is looked up in storage on each getArtikul call.
 */
package com.elravo.mmandroid.data;

import java.io.Serializable;
import java.util.HashMap;

public class DropItemData implements Serializable
{
	private static final long serialVersionUID = 4762047957764596884L;

	public int artikulId;
	public int count;
	public float chance;
	public float percent;
	
	/**
	 * Missing keys leave fields at zero; non-numeric strings throw NumberFormatException.
	 */
	public DropItemData(HashMap<String, String> value)
	{
		if (value.containsKey("artikul_id"))
			artikulId = Integer.parseInt(value.get("artikul_id"));
		if (value.containsKey("count"))
			count = Integer.parseInt(value.get("count"));
		// The prob key fills percent and drop_weight fills chance.
		if (value.containsKey("prob"))
			percent = Float.parseFloat(value.get("prob"));
		if (value.containsKey("drop_weight"))
			chance = Float.parseFloat(value.get("drop_weight"));
	}
	
	public DropItemData(DropItemData di)
	{
		artikulId = di.artikulId;
		count = di.count;
		chance = di.chance;
		percent = di.percent;
	}
	
	public DropItemData(int articID, int count, float chance, float percent)
	{
		this.artikulId = articID;
		this.count = count;
		this.chance = chance;
		this.percent = percent;
	}
	
	public ArtikulData getArtikul()
	{
		return ArtikulStorage.getArtikul(artikulId);
	}
}
