/*
 * Native-backed storage whose key is the integer taken from each node's "id" attribute.
 */
package com.elravo.mmandroid.dataex;

public abstract class AbstractNativeIntKeyStorage<T> extends AbstractNativeStorage<Integer, T> {

	public AbstractNativeIntKeyStorage(String nativeStorageName, String nodeName) {
		super(nativeStorageName, nodeName);
	}
	
	@Override
	protected Integer getKey(NodeCursor cursor) {
		return cursor.getInt("id");
	}	
}
