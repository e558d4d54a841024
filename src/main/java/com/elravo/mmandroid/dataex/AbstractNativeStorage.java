/*
 * Stores objects in a native storage, looked up by name through NativeManager, instead of the Java
 * map. The handle is an int, and 0 means the name was not found, which makes init throw. Objects
 * read from nodes are built by the subclass's fillData, given their key and filtered by
 * postFillData, then handed to the native side. All lookups, index searches and listings go
 * through NativeManager with that handle. List results come back as a pointer wrapped in
 * NativeCollection.
 */
package com.elravo.mmandroid.dataex;

import android.util.Log;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.mhnative.NativeCollection;
import com.elravo.mmandroid.mhnative.NativeManager;

import java.util.Collection;

public abstract class AbstractNativeStorage<K,T> extends AbstractStorage<K, T> {

	/**
	 * Handle returned by NativeManager.getStorage; 0 is treated as not found.
	 */
	private int nativeStorage = 0;
	
	public AbstractNativeStorage(String nativeStorageName, String nodeName) {
		// The node constructor of the base class registers this storage with StorageManager as an
		// XML storage.
		super(nodeName);
		setStorage(nativeStorageName);
	}
	
	private void setStorage(String name) {
		nativeStorage = NativeManager.get().getStorage(name);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void addObject(NodeCursor cursor) throws Exception {
		AbstractDatas.StorageData<K> obj = (AbstractDatas.StorageData<K>) fillData(cursor);
		obj.id = getKey(cursor);
		if (postFillData((T)obj)){
			// The object goes to the native storage only; the Java objects map and indexes stay
			// empty.
			NativeManager.get().storageAddObject(nativeStorage, obj);
		}
	}

	
	@Override
	public void init() throws Exception {
		Log.d("NativeStorage.Init", "init from "+tableName);
		// Checked here rather than in the constructor, so an unknown storage name fails at init
		// time.
		if (nativeStorage == 0) {
			throw new Exception("NativeStorage not found");
		}
		
		postInit();
		StorageManager.postInitFrom(this);
	}

	
	@Override
	public synchronized T getData(K id) {
		return (T) NativeManager.get().storageGetData(nativeStorage, id);
	}
	
	public synchronized T getData(K id, T dest) {	
		return (T) NativeManager.get().storageGetData(nativeStorage, id, dest);
	}
	
	@Override
	public T itemByUniqueIndex(Object value) {
		return itemByUniqueIndex(0, value);
	}
	
	public T itemByUniqueIndex(Object value, T dest) {
		return itemByUniqueIndex(0, value, dest);
	}
	
	@Override
	public synchronized T itemByUniqueIndex(int indexId, Object value) {
		return (T) NativeManager.get().storageItemByUniqueIndex(nativeStorage, indexId, value);
	}

	public synchronized T itemByUniqueIndex(int indexId, Object value, T dest) {	
		return (T) NativeManager.get().storageItemByUniqueIndex(nativeStorage, indexId, value, dest);
	}
	
	@Override
	public Collection<T> listByIndex(Object value) {
		return listByIndex(0, value);
	}
	
	@Override
	public synchronized Collection<T> listByIndex(int indexId, Object value) {
		// A zero pointer means no result and yields null rather than an empty collection.
		int pntr = NativeManager.get().storageListByIndex(nativeStorage, indexId, value);
		return (pntr == 0) ? null : new NativeCollection<T>(pntr);
	}
	
	@Override
	public synchronized Collection<T> all() {			
		return new NativeCollection<T>(NativeManager.get().storageAll(nativeStorage));
	}

	
	@Override
	public synchronized boolean contains(K id) {
		return NativeManager.get().storageContains(nativeStorage, id);		
	}
}
