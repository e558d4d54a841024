/*
 * A storage keyed by the integer read from each node's id field.
 */
package com.elravo.mmandroid.dataex;

public abstract class AbstractIntKeyStorage<T> extends AbstractStorage<Integer, T> {
    public AbstractIntKeyStorage(String node) {
        super(node);
    }

    @Override
    protected Integer getKey(NodeCursor cursor) {
        return cursor.getInt("id");
    }
}
