// Stands in for the expansion downloader's progress report.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
