/*
 * A checked exception with no fields or message of its own.
 */
package com.elravo.mmandroid.data;

public class FriendInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

}
