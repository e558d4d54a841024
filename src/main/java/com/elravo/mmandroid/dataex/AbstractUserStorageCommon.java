/*
 * Base for storages that save one object as several rows: prepareData fills each row's map with
 * the obj code and id, and fillSaveData receives the whole array of row maps.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractUserStorageCommon<K,T> extends AbstractStorage<K,T> {

	public AbstractUserStorageCommon(SQLiteDatabase database) {
		super(database);
	}
	
	public AbstractUserStorageCommon(SQLiteDatabase database, String tableName,
			String fields) {
		super(database, tableName, fields);
	}	
	
	protected abstract boolean fillSaveData(T object, ContentValues[] map);
	
	protected abstract void prepareData(T object, int obj, K id, ContentValues map) throws Exception;

}
