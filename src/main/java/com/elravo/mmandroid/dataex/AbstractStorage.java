/*
 * Base for keyed storages that keep their objects in a HashMap, with optional indexes, in memory.
 * Objects come either from an SQLite table in init or one at a time through addObject with a
 * NodeCursor. In both paths the subclass's fillData builds the object, getKey supplies its id and
 * postFillData may reject it; accepted objects go into the map and every index. Hooks that are not
 * overridden throw "Not implemented". Index lookups pass the map's values to the chosen index's
 * search.
 */
package com.elravo.mmandroid.dataex;

import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.IStorages;
import com.elravo.mmandroid.data.StorageManager;

import java.util.Collection;
import java.util.HashMap;

public abstract class AbstractStorage<K,T> implements IStorages {
	
	
	protected String fields; //поля таблицы
	protected HashMap<K, T> objects = new HashMap<K, T>();
	/**
	 * Slot 0 is the index used by the one-argument lookup methods.
	 */
	protected AbstractIndexes.IAbstractIndex<T> [] indexes = null;	
	/**
	 * Optional selection for init's query; null loads every row.
	 */
	protected String where = null;
	public String tableName;
	protected SQLiteDatabase database = null;
	
	
	public AbstractStorage(SQLiteDatabase database, String tableName, String fields) {
		this.tableName = tableName;
		this.fields = fields;
		this.database = database;
	}
	
	/**
	 * Leaves tableName, fields and database unset, so init loads no rows.
	 */
	public AbstractStorage(SQLiteDatabase database) {
		
	}
	
	public AbstractStorage(String node) {
		this.tableName = node;
		// Registers with StorageManager at construction. database stays null, so init reads
		// nothing from SQLite and objects arrive through addObject.
		StorageManager.addXmlStorage(this);
	}
	
	public int size() {
		return objects.size();
	}

	@SuppressWarnings("unchecked")
	public void addObject(NodeCursor cursor) throws Exception {
		AbstractDatas.StorageData<K> obj = (AbstractDatas.StorageData<K>) fillData(cursor);
		obj.id = getKey(cursor);
		if (postFillData((T)obj)){
			objects.put(obj.id, (T) obj);
			if (indexes != null) {
				for (int i = 0; i < indexes.length; i++) {
					indexes[i].addObjectToIndex((T) obj);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void init() throws Exception {
		Log.d("Storage.Init", "init from "+tableName);
		if (database != null) {
			// The comma-separated fields become the column list, and rows come back ordered by id.
			AbstractWindowedCursor cursor = (AbstractWindowedCursor) database.query(tableName, fields.split(","), where, null, null, null, "id");
			try {
			while (cursor.moveToNext()) {
				AbstractDatas.StorageData<K> obj = (AbstractDatas.StorageData<K>) fillData(cursor);
			    obj.id = getKey(cursor);
				if (postFillData((T)obj)) {
				    objects.put(obj.id, (T) obj);
				    if (indexes != null) {
				        for (int i = 0; i < indexes.length; i++) {
				             indexes[i].addObjectToIndex((T) obj);
				        }
				    }
			    }
			}
			} finally {
				// The cursor is closed even when fillData, getKey or an index throws.
				cursor.close();
			}
		}
		
		postInit();
		StorageManager.postInitFrom(this);
	}	
	
	protected boolean postFillData(T obj) {
		return true;
	}
	
	protected void postInit() {
		
	}
	
	protected T fillData(AbstractWindowedCursor cursor) throws Exception {
		throw new Exception("Not implemented");
	}
	
	protected T fillData(NodeCursor cursor) throws Exception {
		throw new Exception("Not implemented");
	}	
		
	protected T fillData() throws Exception {
		throw new Exception("Not implemented Common fillData");
	}

	protected K getKey(AbstractWindowedCursor cursor) throws Exception {
		throw new Exception("Not implemented");
	}
	
	protected K getKey(NodeCursor cursor) throws Exception {
		throw new Exception("Not implemented");
	}
	
	public synchronized T getData(K id) {
		return objects.get(id);
	}
	
	public T itemByUniqueIndex(Object value) {
		return itemByUniqueIndex(0, value);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized T itemByUniqueIndex(int indexId, Object value) {
		T ans;
		try {
			// Any exception, such as no index at indexId or an index that is not unique, is logged
			// and gives null.
			ans = ((AbstractIndexes.IUniqueIndex<T>) indexes[indexId]).search(objects.values(), value);
		}
		catch (Exception ex) {
			ans = null;
			Log.e("AbstractStorage", "Strange Unique Index behaviour: "+ex.toString());
		}	
		return ans;
	}
	
	public Collection<T> listByIndex(Object value) {
		return listByIndex(0, value);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized Collection<T> listByIndex(int indexId, Object value) {
		// Unlike the unique lookup, exceptions from a missing or mismatched index propagate to the
		// caller.
		return ((AbstractIndexes.IIndex<T>) indexes[indexId]).search(objects.values(), value);
	}

	public synchronized Collection<T> all() {			
			// Returns the map's live values view, not a copy.
			return objects.values();
	}
	
	public synchronized boolean contains(K id) {
		return objects.containsKey(id);		
	}

}
