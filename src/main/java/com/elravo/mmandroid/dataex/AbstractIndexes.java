/*
 * Index strategies for looking up stored objects by a key derived from each object. The hashed
 * variants keep a map that the owner must maintain through the add, remove, update and removeAll
 * calls as objects change. The simple-check variants keep nothing and instead scan the collection
 * passed to search, testing each object with check. Unique indexes return one object per key and
 * the others return a collection. The small subclasses at the end only fix the key type to Integer
 * or String.
 */
package com.elravo.mmandroid.dataex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public interface AbstractIndexes {

    interface IAbstractIndex<T> {
        public void addObjectToIndex(T object);
        public void removeObjectFromIndex(T object);
        public void removeAllIndex();
        public void updateObjectInIndex(T object);
    }

    interface IUniqueIndex<T> extends IAbstractIndex<T> {
        public T search(Collection<T> objects, Object key);
    }

    interface IIndex<T> extends IAbstractIndex<T> {
        Collection<T> search(Collection<T> objects, Object key);
        Set<Object> keySet();
    }

    /**
     * Groups objects into one list per key. A list can hold several objects, and it holds
     * duplicates if the same object is added twice.
     */
    abstract class HashedIndex<K, T> implements IIndex<T> {
        private HashMap<K, ArrayList<T>> map = new HashMap<>();

        public abstract K getIndexKey(T object);

        @Override
        public void addObjectToIndex(T object) {
            K key = getIndexKey(object);
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<T>());
            }
            map.get(key).add(object);
        }

        @Override
        public void removeObjectFromIndex(T object) {
            // Expects the object to sit under its current key, since map.get is dereferenced
            // without a check. An emptied list stays in the map.
            K key = getIndexKey(object);
            map.get(key).remove(object);
        }

        @Override
        public void removeAllIndex() {
            map.clear();
        }

        @Override
        public void updateObjectInIndex(T object) {
            K key = getIndexKey(object);
            // Does nothing when the object is already listed under its current key. Otherwise its
            // key has changed, so it is taken out of every list holding it and re-added. Example:
            // an object indexed under 3 whose key becomes 5 is removed from list 3 and appended to
            // list 5, while list 3 and key 3 stay in keySet.
            if (map.containsKey(key)&&map.get(key).contains(object)); else {
                for (K k : map.keySet()) {
                    if (map.get(k).contains(object)) {
                        map.get(k).remove(object);
                    }
                }
                addObjectToIndex(object);
            }
        }

        @Override
        public Set<Object> keySet() {
            return (Set)map.keySet();
        }

        @Override
        public Collection<T> search(Collection<T> objects, Object value) {
            // Reads only the map and ignores objects. An unknown key yields null, not an empty
            // collection.
            return map.get(value);
        }

    }

    /**
     * Maps each key to a single object. Adding another object with the same key replaces the
     * earlier one.
     */
    abstract class HashedUniqueIndex<K, T> implements IUniqueIndex<T> {
        private HashMap<K, T> map = new HashMap<>();

        public abstract K getIndexKey(T object);

        @Override
        public void addObjectToIndex(T object) {
            K key = getIndexKey(object);
            map.put(key, object);
        }

        @Override
        public void removeObjectFromIndex(T object) {
            K key = getIndexKey(object);
            map.remove(key);
        }

        @Override
        public void removeAllIndex() {
            map.clear();
        }

        @Override
        public void updateObjectInIndex(T object) {
            addObjectToIndex(object);
        }

        @Override
        public T search(Collection<T> objects, Object value) {
            return map.get(value);
        }

    }

    /**
     * Holds no state, so its maintenance methods do nothing and keySet returns null.
     */
    abstract class SimpleCheckIndex<K, T> implements IIndex<T> {

        public abstract boolean check(T object, K key);

        @Override
        public void addObjectToIndex(T object) {

        }

        @Override
        public void removeObjectFromIndex(T object) {

        }

        @Override
        public void removeAllIndex() {

        }

        @Override
        public void updateObjectInIndex(T object) {

        }

        @Override
        public Set<Object> keySet() {
            return null;
        }

        @Override
        public Collection<T> search(Collection<T> objects, Object value) {
            Collection<T> res = new ArrayList<>();
            // Scans the given collection linearly, with the key cast unchecked to K.
            for (T obj : objects) if (check(obj, (K)value)){
                res.add(obj);
            }
            return res;
        }

    }

    abstract class SimpleCheckUniqueIndex<K, T> implements IUniqueIndex<T> {

        public abstract boolean check(T object, K key);

        @Override
        public void addObjectToIndex(T object) {

        }

        @Override
        public void removeObjectFromIndex(T object) {

        }

        @Override
        public void removeAllIndex() {

        }

        @Override
        public void updateObjectInIndex(T object) {

        }

        @Override
        public T search(Collection<T> objects, Object value) {
            // Returns the first match in the collection's iteration order, or null when none
            // match.
            for (T obj : objects) if (check(obj, (K)value)){
                return obj;
            }
            return null;
        }

    }

    abstract class HashedIntIndex<T> extends HashedIndex<Integer, T> {}

    abstract class HashedUniqueIntIndex<T> extends HashedUniqueIndex<Integer, T> {}

    abstract class HashedStringIndex<T> extends HashedIndex<String, T> {}

    abstract class HashedUniqueStringIndex<T> extends HashedUniqueIndex<String, T> {}

    abstract class SimpleCheckIntIndex<T> extends SimpleCheckIndex<Integer, T> {}

    abstract class SimpleCheckUniqueIntIndex<T> extends SimpleCheckUniqueIndex<Integer, T> {}

    abstract class SimpleCheckStringIndex<T> extends SimpleCheckIndex<String, T> {}

    abstract class SimpleCheckUniqueStringIndex<T> extends SimpleCheckUniqueIndex<String, T> {}
}
