// Stands in for the expansion downloader's client interface and its download states.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
	int STATE_IDLE = 1;
	int STATE_FETCHING_URL = 2;
	/**
	 * Numbering skips the library's STATE_CONNECTING, so each value from here on differs from the
	 * library's.
	 */
	int STATE_DOWNLOADING = 3;
	int STATE_COMPLETED = 4;
	int STATE_PAUSED_NETWORK_UNAVAILABLE = 5;
	int STATE_PAUSED_BY_REQUEST = 6;
	int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 7;
	int STATE_PAUSED_NEED_WIFI = 8;
	int STATE_PAUSED_ROAMING = 9;
	int STATE_PAUSED_NETWORK_SETUP_FAILURE = 10;
	int STATE_PAUSED_SDCARD_UNAVAILABLE = 11;
	int STATE_FAILED_UNLICENSED = 12;
	int STATE_FAILED_SDCARD_FULL = 13;
	int STATE_FAILED = 14;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
