/*
 * A database-backed storage keyed by an integer id column. The constructor puts that column first
 * in the field list so getKey can read it as column 0.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractIntKeyUserStorage<T> extends AbstractUserStorage<Integer, T> {
    public AbstractIntKeyUserStorage(SQLiteDatabase database, String tableName, String fields) {
        super(database, tableName, "id,"+fields);
    }

    @Override
    protected Integer getKey(AbstractWindowedCursor cursor) {
        return cursor.getInt(0);
    }

    @Override
    protected void afterReplace(T object, Integer key, long lastId) {
        if (key==0) {
            ((AbstractDatas.IntKeyStorageData)object).id = (int)lastId;
        }
    }

    @Override
    protected void prepareData(T object, Integer key, ContentValues values) throws Exception {
        // A zero key leaves id out of the values. afterReplace then copies lastId into the object.
        if (key!=0) values.put("id", key);
    }

}
