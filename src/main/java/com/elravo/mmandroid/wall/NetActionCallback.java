/*
 * Declares two no-argument callbacks, onFailure and onSuccess, for an implementer to receive.
 */
package com.elravo.mmandroid.wall;

public interface NetActionCallback
{
	void onFailure();
	void onSuccess();
}
