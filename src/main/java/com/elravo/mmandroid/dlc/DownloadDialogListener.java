/*
 * Callbacks from DownloadDialog: onClose when the dialog is cancelled, onButtonClick when the blue
 * button is pressed.
 */
package com.elravo.mmandroid.dlc;

public interface DownloadDialogListener {
	public void onClose();
	public void onButtonClick();
}
