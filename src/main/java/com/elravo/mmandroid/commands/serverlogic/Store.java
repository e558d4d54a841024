/*
 * Declares an empty Store class with no fields or methods.
 */
package com.elravo.mmandroid.commands.serverlogic;

public class Store {

}
