/*
 * An empty class with no fields or methods.
 */
package com.elravo.mmandroid.graph;

public class WalkerIdle {

}
