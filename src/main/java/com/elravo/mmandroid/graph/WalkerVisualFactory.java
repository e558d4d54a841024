/*
 * Declares an empty public class with no fields or methods.
 */
package com.elravo.mmandroid.graph;

public class WalkerVisualFactory {
}
