/*
 * Persists how often each instrument was used, one row per instrumentId, in a user SQLite table
 * described by StorageManager. A unique index on instrumentId backs the lookups. instrumentUsed
 * creates or updates a record and saves it. ContextSaleManager reads the counts to choose sale and
 * reminder instruments.
 */
package com.elravo.mmandroid.managers.contextsale;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;
import com.elravo.mmandroid.utils.MiscFuncs;

public class InstrumentUseStorage extends AbstractIntKeyUserStorageCommon<InstrumentUseData>
{
	private static InstrumentUseStorage instance;
	
	public static final int INDEX_INSTRUMENT_ID = 0;
	
	public static InstrumentUseStorage get() { 
		return instance; 
	}

	
	public InstrumentUseStorage(SQLiteDatabase database)
	{
		super(database, 
				StorageManager.USER_TABLES.USER_INSTRUMENT_USE.tableName, 
				StorageManager.USER_TABLES.USER_INSTRUMENT_USE.objId,
				StorageManager.USER_TABLES.USER_INSTRUMENT_USE.numFields);
		
		instance = this;
		
		// Unique index, so each instrumentId maps to at most one record; INDEX_INSTRUMENT_ID names
		// position 0.
		indexes = new AbstractIndexes.IAbstractIndex[] 
				{
			new AbstractIndexes.HashedUniqueIntIndex<InstrumentUseData>()
			{
				@Override
				public Integer getIndexKey(InstrumentUseData object)
				{
					return object.instrumentId;
				}
			}
				};
	}	

	@Override
	protected InstrumentUseData fillData() throws Exception
	{
		InstrumentUseData data = new InstrumentUseData();
		
		// Fields are read in the order fillSaveData writes them to values 0, 1 and 2:
		// instrumentId, countUsed, lastUseTime; changing one order without the other mixes up the
		// columns.
		data.instrumentId = getIntField();
		data.countUsed = getIntField();
		data.lastUseTime = getLongField();
		
		return data;
	}

	@Override
	protected boolean fillSaveData(InstrumentUseData object, ContentValues[] values)
	{
		super.fillSaveData(object, values);

		values[0].put("value", object.instrumentId);
		values[1].put("value", object.countUsed);
		values[2].put("value", object.lastUseTime);
		
		return true;
	}

	
	public InstrumentUseData getInstrumentUseData(int id)
	{
		// Goes through the static instance and returns null for an instrument never recorded.
		return get().itemByUniqueIndex(INDEX_INSTRUMENT_ID, id);
	}

	public int getInstrumentUseCount(int id)
	{
		InstrumentUseData data = getInstrumentUseData(id);
		// An unrecorded instrument counts as 0 uses.
		return (data == null ? 0 : data.countUsed);
	}
	
	
	public void instrumentUsed(int id)
	{
		Log.d("vvv", "instrumentUsed "+id);
		
		InstrumentUseData data = getInstrumentUseData(id);
		// A first use creates the record with countUsed 0, so after the increment it holds 1.
		if (data == null)
		{
			data = new InstrumentUseData();
			data.instrumentId = id;
		}
		data.countUsed++;
		data.lastUseTime = MiscFuncs.getSystemTime();

		save(data);
	}
	
}
