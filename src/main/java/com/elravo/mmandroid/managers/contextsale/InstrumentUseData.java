package com.elravo.mmandroid.managers.contextsale;

import com.elravo.mmandroid.dataex.AbstractDatas;

public class InstrumentUseData extends AbstractDatas.IntKeyStorageData
{
	public int instrumentId;	//	ключ уникальности
	public int countUsed;		//	сколько раз использовали инструмент
	public long lastUseTime;	//	время последнего использования
	
	/**
	 * A new record starts at zero; instrumentUsed increments it before the first save.
	 */
	public InstrumentUseData()
	{
		countUsed = 0;
	}
	
}
