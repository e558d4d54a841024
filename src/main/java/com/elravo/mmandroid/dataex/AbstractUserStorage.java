/*
 * Persists objects one per row in an SQLite user table, on top of the base class's in-memory map
 * and indexes. To save, prepareData and fillSaveData fill a ContentValues row, which is written
 * with replace; afterReplace then receives the returned row id. After that the object is added to
 * or updated in every index before it is put in the map. Removals delete by id and drop the object
 * from the indexes and the map. Each write opens the shared user database and closes it in
 * finally, and the boolean wrappers turn exceptions into false.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUserStorage<K,T> extends AbstractStorage<K, T> {

	public AbstractUserStorage(SQLiteDatabase database) {
		super(database);
	}
	
	public AbstractUserStorage(SQLiteDatabase database, String tableName,
			String fields) {
		super(database, tableName, fields);
	}
	
	public boolean save(T object) {
		boolean ans = false;
		try {
			saveOrThrow(object);
			ans = true;
		}
		catch (Exception ex) {}
		return ans;
	}
	
	public synchronized void saveOrThrow(T object) throws Exception {
		@SuppressWarnings("unchecked")
		K id = ((AbstractDatas.StorageData<K>) object).id;		
		ContentValues map = new ContentValues();
		// If prepareData throws, nothing is written and no database is opened.
		prepareData(object, id, map);		
		if (!fillSaveData(object, map)) {
			throw new BadDataFillingException(tableName);
		}
		
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			// replaceOrThrow returns the row id of the written row, which afterReplace receives
			// together with the id from before the write.
			long newKey = myDbWriter.replaceOrThrow(tableName, null, map);
			afterReplace(object, id, newKey);
			//Проверить есть ли объект и если нет, то добавить в индексы
			id = ((AbstractDatas.StorageData<K>) object).id;
			// Membership is tested before objects.put, so new objects are added to the indexes and
			// known ones updated.
			if (!objects.containsKey(id)) {
				if (indexes != null) {
					for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
						idx.addObjectToIndex(object);
					}
				}
			}
			else {
				if (indexes != null) {
					for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
						idx.updateObjectInIndex(object);
					}
				}
			}
			objects.put(id, object);
		} catch (Exception ex) {
			Log.e("ERROR", String.format("ERROR!!! Cant save object in %s: %s", tableName, ex.toString()));
			ex.printStackTrace();
			throw ex;
		} finally {
			if (myDbWriter != null)	{				
				DataBaseHelper_v2.closeUserDb();
			}				
		}
	}
	
	public boolean saveList(List<T> arr) {
		boolean ans = false;
		try {
			_saveList(arr);
			ans = true;
		}
		catch (Exception ex) {}
		return ans;
	}
	
	private synchronized void _saveList(List<T> arr) throws Exception {
		SQLiteDatabase myDbWriter = null;
		// One ContentValues is reused; clearing it each pass keeps values of the previous object
		// from leaking into the next row.
		ContentValues map = new ContentValues();
		K id;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			// There is no transaction here: objects written before a failing one stay in both the
			// table and the map, and the exception ends the loop.
			for (T object : arr) {
				@SuppressWarnings("unchecked")
				K _id = ((AbstractDatas.StorageData<K>) object).id;	
				id = _id;
				map.clear();
				prepareData(object, id, map);			
				if (!fillSaveData(object, map)) {
					throw new BadDataFillingException(tableName);
				}						
				long newKey = myDbWriter.replaceOrThrow(tableName, null, map);
				afterReplace(object, id, newKey);
				//Проверить есть ли объект и если нет, то добавить в индексы
				@SuppressWarnings("unchecked")
				K __id = ((AbstractDatas.StorageData<K>) object).id;	
				id = __id;
				if (!objects.containsKey(id)) {
					if (indexes != null) {
						for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
							idx.addObjectToIndex(object);
						}
					}					
				}
				else {					
					if (indexes != null) {
						for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
							idx.updateObjectInIndex(object);
						}
					}
				}
				objects.put(id, object);				
			}
		} catch (Exception ex) {
			Log.e("ERROR", String.format("ERROR!!! Cant save object in %s: %s", tableName, ex.toString()));
			ex.printStackTrace();
			throw ex;
		} finally {
			if (myDbWriter != null)	{
				DataBaseHelper_v2.closeUserDb();
			}				
		}
	}
	
	public boolean remove(K id) {
		boolean ans = false;
		try {
			removeOrThrow(id);
			ans = true;
		}
		catch (Exception ex) {}
		return ans;
	}
	
	public synchronized void removeOrThrow(K id) {
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			// Index removal fetches the object from the map, so it must run before objects.remove;
			// an id not in the map passes null to each index.
			myDbWriter.delete(tableName, "id="+id, null);
			if (indexes != null) {
				for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
			        idx.removeObjectFromIndex(objects.get(id));
				}
			}
			objects.remove(id);
		}
		finally {
			if (myDbWriter != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
	}
		
	public boolean removeObject(T object) {
		return remove(((AbstractDatas.StorageData<K>) object).id);
	}
	
	public void removeObjectOrThrow(T object) {
		removeOrThrow(((AbstractDatas.StorageData<K>) object).id);
	}

	public synchronized void removeAll() {
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			myDbWriter.delete(tableName, null, null);
			if (indexes != null) {
				for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
			        idx.removeAllIndex();
				}
			}
			objects.clear();
		}
		finally {
			if (myDbWriter != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
	}
	
	/**
	 * Collects the id of each object and deletes them through removeList.
	 */
	public boolean removeObjectList(List<T> arr) {
		List<K> delArr = new ArrayList<K>();
		for (T i : arr) {
			delArr.add(((AbstractDatas.StorageData<K>) i).id);
		}
		return removeList(delArr);
	}
	
	public boolean removeList(List<K> arr) {
		boolean ans = false;
		try {
			_removeList(arr);
			ans = true;
		}
		catch (Exception ex) {}
		return ans;
	}
	
	@SuppressWarnings("unchecked")
	public boolean removeListId(List<Integer> arr) {
		// The list is used as List<K> unchecked; map lookups only match when the storage's keys
		// are Integer.
		List<K> _arr = (List<K>) arr;
		boolean ans = false;
		try {
			_removeList(_arr);
			ans = true;
		}
		catch (Exception ex) {}
		return ans;
	}
	
	private synchronized void _removeList(List<K> arr) {
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();			
			for (K id : arr) {
				// Same per-id steps as removeOrThrow, sharing one open database for the whole
				// list.
				myDbWriter.delete(tableName, "id="+id, null);
				if (indexes != null) {
					for (AbstractIndexes.IAbstractIndex<T> idx : indexes) {
				        idx.removeObjectFromIndex(objects.get(id));
					}
				}
				objects.remove(id);
			}
		}
		finally {
			if (myDbWriter != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
	}

	/**
	 * Returning false makes a save throw BadDataFillingException before anything is written.
	 */
	protected abstract boolean fillSaveData(T object, ContentValues map);
	
	protected abstract void prepareData(T object, K id, ContentValues map) throws Exception;
	
	protected abstract void afterReplace(T object, K id, long newKey);
	
	public static class BadIndexException extends Exception {
		public BadIndexException(String tableName, String index) {
			super("Bad Index saving "+tableName+": " + index);
		}
	}

	
	/**
	 * Thrown by the save paths when fillSaveData returns false; the wrappers turn it into false.
	 */
	public static class BadDataFillingException extends Exception {
		public BadDataFillingException(String tableName) {
			super("fillSaveData returns false in " + tableName);
		}
	}
}
