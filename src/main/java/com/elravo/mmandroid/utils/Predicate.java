/*
 * Generic single-method test that answers true or false for one object.
 */
package com.elravo.mmandroid.utils;

public interface Predicate<T> {
	boolean apply(T object);
}
