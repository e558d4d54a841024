/*
 * Deprecated model of one item put into crafting: an artikul id and a count unpacked from a map.
 * Missing keys are logged and leave the field at 0. A failed isValid check is only logged, so the
 * object is still built.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import java.util.HashMap;

@Deprecated
public class CraftItemData	// item to put in craft
{
	public int artikulId = 0;
	public int cnt = 0;
	
	
	@Deprecated
	public CraftItemData(HashMap<String, Object> value)
	{
		unpack(value);
	}
	
	
	/**
	 * Values must unbox to Integer; a value of another type throws ClassCastException.
	 */
	public void unpack(HashMap<String, Object> value)
	{
		if (value.containsKey("artikul_id"))
			artikulId = (Integer)value.get("artikul_id"); 
		else
			Log.e("CraftItemData|unpack","Ошибка десериализации. В данных нет информации по артикулу"+artikulId);
		
		if (value.containsKey("cnt"))
			cnt= (Integer)value.get("cnt");
		else
			Log.e("CraftItemData|unpack","Ошибка десериализации. В данных нет информации по количеству"+cnt);
		
		if (isValid() == false)
			Log.e("CraftItemData|unpack", "С сервера получены некорректные данные для модели. artikulId = "+artikulId+" cnt = "+cnt);
	}
	
	
	public boolean isValid()
	{
		// Needs an artikul that exists in storage and a nonzero count; negative counts pass.
		return ArtikulStorage.getArtikul(artikulId) != null && cnt != 0;
	}
	
	
	
}
