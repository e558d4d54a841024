/*
 * Callback for a tap on a DownloadView's touch zone.
 */
package com.elravo.mmandroid.dlc;

public interface DownloadViewListener {
	void onClick();
}
