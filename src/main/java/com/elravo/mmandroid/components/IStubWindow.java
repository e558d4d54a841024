/*
 * Callbacks a stub window sends when its OK or Cancel button is pressed.
 */
package com.elravo.mmandroid.components;

public interface IStubWindow {
    /*
     * Click on OK/Cancel
     */
	public void onClickOk();
	public void onClickCancel();
}
