/*
 * Holds the app's single binding to the native data layer. It loads the shared libraries,
 * initialises native state, and exposes native methods for named storages, their query results as
 * collection handles, iterators over those handles, and language strings. Callers reach it through
 * get(), which creates the instance on first use.
 */
package com.elravo.mmandroid.mhnative;

public class NativeManager
{
	private static NativeManager _instance = null;
	private boolean freed = false;

	public NativeManager() {
		// stlport_shared is loaded ahead of mhouse-native, so its symbols are already present when
		// the second library loads.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("mhouse-native");

		// init() is itself native, so it can run only after both libraries are loaded.
		init();
	}

	public static NativeManager get() {
		if (_instance == null) {
			_instance = new NativeManager();
		}
		
		return _instance;
	}
	
	public static void reinit() {
		// Replaces the instance without closing the old one; the old one's native state is
		// released only when its finalizer calls close().
		_instance = new NativeManager();
	}

	public void close() {
		// The freed flag makes close() idempotent, so an explicit close followed by finalization
		// calls native free() only once.
		if (!this.freed) {
			this.freed = true;
			free();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	public native int getStorage(String name);
	public native void storageAddObject(int storagePtr, Object jobject);
	public native boolean storageContains(int storagePtr, Object object);
	public Object storageGetData(int storagePtr, Object key) {
		// Passes null as dest; storageItemByUniqueIndex and iteratorNext use the same convention
		// in their shorter overloads.
		return storageGetData(storagePtr, key, null);
	}
	public native Object storageGetData(int storagePtr, Object key, Object dest);
	public native int storageAll(int storagePtr);
	public native int storageListByIndex(int storagePtr, int indexId, Object value);
	public Object storageItemByUniqueIndex(int storagePtr, int indexId, Object value) {
		return storageItemByUniqueIndex(storagePtr,  indexId,  value, null);
	}
	public native Object storageItemByUniqueIndex(int storagePtr, int indexId, Object value, Object dest);

	public native int collectionNewIterator(int nativeColl);
	public native void iteratorFree(int nativeColl, int nativeIter);
	public native boolean iteratorHasNext(int nativeColl, int nativeIter);
	public Object iteratorNext(int nativeColl, int nativeIter) {
		return iteratorNext(nativeColl, nativeIter, null);
	}
	public native Object iteratorNext(int nativeColl, int nativeIter, Object dest);
	public native void collectionFree(int nativeColl);
	public native int collectionSize(int nativeColl);

	public native void langAdd(String id, String text);
	public native String langGet(String id);

	private native void init();
	private native void free();
}
