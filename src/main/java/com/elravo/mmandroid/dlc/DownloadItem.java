/*
 * Contract for a progress display: a maximum, a current value, a text, and a listener for its
 * view.
 */
package com.elravo.mmandroid.dlc;

public interface DownloadItem {
	public void setDownloadViewListener(DownloadViewListener listener);
	public void setMax(int maxValue);
	public void setProgress(int progress);
	public void setText(String text);
}
