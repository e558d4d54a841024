/*
 * Keeps objects of one kind in a table where each row holds one field of one object, keyed by
 * (obj, id, field), with obj fixed per storage instance. On init it reads each distinct id for
 * this obj and opens a second cursor over that object's field/value rows. The subclass's fillData
 * then pulls the values through the get*Field readers, which share that cursor and advance it one
 * row per call. Saving writes numFields rows in one transaction and then updates the in-memory map
 * and indexes. Removal deletes all rows of the object.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

public class AbstractIntKeyUserStorageCommon<T> extends AbstractUserStorageCommon<Integer,T> {

	protected int objId;//код хранилища
	/**
	 * Number of rows written per object on save; fillSaveData numbers them as field 1..numFields.
	 */
	protected int numFields;
	/**
	 * Largest id seen during init; a new object with id 0 is given maxObjectId + 1 when saved.
	 */
	protected int maxObjectId = 0;
	/**
	 * fieldIndex and cursor are shared between init and the get*Field readers and only point at
	 * useful data while init is filling one object.
	 */
	private int fieldIndex = 0;
	private Cursor cursor;
	
	public AbstractIntKeyUserStorageCommon(SQLiteDatabase database, String tableName, int objId, int numFields) {
		// This class's own init queries by explicit column names and does not use the fields
		// string passed up here.
		super(database, tableName, "obj,id,field,value");
		this.objId = objId;
		this.numFields = numFields;
	}
	
	@Override
	public void init() throws Exception {
		Log.d("Storage.Init|Common", "init from " + tableName);
		if (database != null) {
			preInit();
			// The distinct query returns each object id once, even though every object spans
			// several field rows.
			AbstractWindowedCursor c = (AbstractWindowedCursor) database.query(true, tableName, new String[] {"id"}, "obj = ?", 
							new String[] {Integer.toString(objId)}, null, null, null, null);
			int id;
			AbstractDatas.IntKeyStorageData obj;
			while (c.moveToNext()) {
				id = c.getInt(0);
				findMaxObjectId(id);
				// Holds all field rows of one object; it is kept in a field rather than a local so
				// the get*Field methods can read from it.
				cursor = database.query(tableName, new String[] {"field","value"}, "obj = ? AND id = ?", 
						new String[] {Integer.toString(objId),Integer.toString(id)}, null, null, null);
				// Positions on the first row before fillData; since each reader call consumes one
				// row, the n-th read inside fillData gets the n-th row returned.
				cursor.moveToFirst();
				fieldIndex = cursor.getColumnIndex("value");
				
				// The id is set after fillData because the field cursor has no id column.
				obj = (AbstractDatas.IntKeyStorageData) fillData();
			    obj.id = id;
				// postFillData can reject the object; only accepted objects reach the map and the
				// indexes.
				if (postFillData((T) obj)) {		
				    objects.put(obj.id, (T) obj);
				    if (indexes != null) {
				        for (int i = 0; i < indexes.length; i++) {
				             indexes[i].addObjectToIndex((T) obj);
				        }
				    }
				    if (cursor != null && !cursor.isClosed()) cursor.close();				    
			    }			    
			}
			if (c != null && !c.isClosed()) c.close();
		}
		
		// postInit and StorageManager registration also run when database is null, so the storage
		// is then registered empty.
		postInit();
		StorageManager.postInitFrom(this);		
	}
	
	private void findMaxObjectId(int id) {
		if (id > maxObjectId) maxObjectId = id;		
	}

	protected void preInit() {
		createTable();
	}
	
	private void createTable() {
		database.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (obj INTEGER, id INTEGER, field INTEGER, value TEXT, PRIMARY KEY (obj,id,field))", tableName));
	}
	
	/**
	 * Turns any exception from saveOrThrow into a false result.
	 */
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
		Integer id = ((AbstractDatas.IntKeyStorageData) object).id;
		//Если новый объект
		if (id == 0) {
		    id = maxObjectId + 1;
		    ((AbstractDatas.IntKeyStorageData) object).id = id;
		}
		// One ContentValues per field row; prepareData puts obj and id into each, and fillSaveData
		// then adds the field number.
		ContentValues map[] = new ContentValues[numFields];
		for (int i = 0; i < numFields; i++) {
			map[i] = new ContentValues();
			prepareData(object, objId, id, map[i]);
		}
		if (!fillSaveData(object, map)) {
			throw new AbstractUserStorage.BadDataFillingException(tableName);
		}
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			// The numFields replaces commit together; if one throws, setTransactionSuccessful is
			// skipped and endTransaction in finally rolls all of them back.
			myDbWriter.beginTransaction();
			
			for (ContentValues _map : map) {
				// A row with the same (obj, id, field) primary key is replaced, so saving an
				// existing object overwrites its rows in place.
				myDbWriter.replaceOrThrow(tableName, null, _map);
			}				
			myDbWriter.setTransactionSuccessful();
			
			// Checked before objects.put so the object is added to the indexes when new and
			// updated in them when already stored.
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
			maxObjectId++;
			objects.put(id, object);
		} catch (Exception ex) {
			// Logs and rethrows, so save() still sees the failure and returns false.
			Log.e("UserStorage", String.format("ERROR!!! Cant save object in %s: %s", tableName, ex.toString()));
			ex.printStackTrace();
			throw ex;
		} finally {
			if (myDbWriter != null)	{
				// The transaction is ended before the shared user database is closed.
				myDbWriter.endTransaction();
				DataBaseHelper_v2.closeUserDb();
			}				
		}
	}
	
	/**
	 * Each get*Field reader reads the value column of the current row and then moves to the next.
	 * If the read throws CursorIndexOutOfBoundsException, for example when the object has fewer
	 * rows than fields are read, it logs and returns the default ("" here, 0 in the numeric
	 * readers).
	 */
	protected String getStringField() {
        String field = "";
        try {
            field = cursor.getString(fieldIndex);
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("StorageManager", "AbstractIntKeyUserStorageCommon|getStringField except in "+tableName+" (skip it)");
        }
        cursor.moveToNext();
        return field;
    }

	protected Integer getIntField() {
        int field = 0;
        try {
            field = cursor.getInt(fieldIndex);
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("StorageManager", "AbstractIntKeyUserStorageCommon|getIntField except in "+tableName+" (skip it)");
        }

        cursor.moveToNext();
        return field;
    }

    protected Long getLongField() {
        long field = 0;
        try {
            field = cursor.getLong(fieldIndex);
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("StorageManager", "AbstractIntKeyUserStorageCommon|getLongField except in "+tableName+" (skip it)");
        }
        cursor.moveToNext();
        return field;
    }

    protected Double getDoubleField() {
        double field = 0;
        try {
            field = cursor.getDouble(fieldIndex);
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("StorageManager", "AbstractIntKeyUserStorageCommon|getDoubleField except in "+tableName+" (skip it)");
        }
        cursor.moveToNext();
        return field;
    }

    protected Float getFloatField() {
        float field = 0;
        try {
            field = cursor.getFloat(fieldIndex);
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("StorageManager", "AbstractIntKeyUserStorageCommon|getFloatField except in "+tableName+" (skip it)");
        }
        cursor.moveToNext();
        return field;
    }

    @Override
	protected Integer getKey(AbstractWindowedCursor cursor) {
		return cursor.getInt(0);
	}

	@Override
	protected boolean fillSaveData(T object, ContentValues[] maps) {
		for (int i = 0; i < numFields; i++) {
			maps[i].put("field", i + 1);
		}
		return true;
	}

	@Override
	protected void prepareData(T object, int objId, Integer id, ContentValues map) throws Exception {
		map.put("obj", objId);
		map.put("id", id);
	}
	
	public boolean remove(Integer id) {
		boolean ans = false;
		try {
			removeOrThrow(id);
			ans = true;
		}
		catch (Exception ex) {}
		return ans;
	}
	
	/**
	 * Deletes every field row with this obj and id. Index removal looks the object up in the map,
	 * so it has to run before objects.remove.
	 */
	public synchronized void removeOrThrow(Integer id) {
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			myDbWriter.delete(tableName, "obj = " + objId + " AND id = " + id, null);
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
		return remove(((AbstractDatas.IntKeyStorageData) object).id);
	}
	
	public void removeObjectOrThrow(T object) {
		removeOrThrow(((AbstractDatas.IntKeyStorageData) object).id);
	}

	/**
	 * Deletes every row of the table with no obj condition, then empties all indexes and the map.
	 */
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
	
}
