/*
 * An int-keyed user storage that numbers new records itself. maxIndex follows the highest id seen
 * while reading rows and after saves, and a zero key gets maxIndex plus one. Example: rows with
 * ids 1, 4 and 7 leave maxIndex at 7, so a new object gets id 8, and once it is saved maxIndex
 * becomes 8.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractIntKeyAutoincrementUserStorage<T> extends AbstractIntKeyUserStorage<T> {

    protected int maxIndex = 0;

    public AbstractIntKeyAutoincrementUserStorage(SQLiteDatabase database, String tableName, String fields) {
        super(database, tableName, fields);
    }

    @Override
    protected Integer getKey(AbstractWindowedCursor cursor) {
        Integer res = super.getKey(cursor);
        if (res>maxIndex) {
            maxIndex = res;
        }
        return res;
    }

    @Override
    protected void prepareData(T object, Integer key, ContentValues values) throws Exception {
        // a zero key means a new record: assign the next free id
        if (key==0) key = maxIndex+1;
        ((AbstractDatas.IntKeyStorageData)object).id = key;
        super.prepareData(object, key, values);
    }

    @Override
    public void saveOrThrow(T object) throws Exception {
        super.saveOrThrow(object);
        Integer id = ((AbstractDatas.IntKeyStorageData)object).id;
        if (id>maxIndex) {
            maxIndex = id;
        }
    }

}
