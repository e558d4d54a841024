/*
 * Base records carrying an id key. Integer ids start at 0, which the int-key storages treat as not
 * yet saved, and string ids start non-null.
 */
package com.elravo.mmandroid.dataex;

public class AbstractDatas {

    public static class StorageData<K> {
        public K id;
    }
    public static class IntKeyStorageData extends StorageData<Integer> {
        {
            id = 0;
        }
    }
    public static class IntKeyNativeStorageData extends IntKeyStorageData {}
    public static class StringKeyStorageData extends StorageData<String> {
        {
            id = "";
        }
    }

}
