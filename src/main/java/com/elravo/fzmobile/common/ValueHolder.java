/*
 * Mutable box around one value, readable and replaceable through get and set.
 */
package com.elravo.fzmobile.common;

public class ValueHolder<T> {
	private T value;

	public ValueHolder(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
