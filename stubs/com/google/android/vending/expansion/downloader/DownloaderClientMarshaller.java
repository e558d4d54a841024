// Stands in for the expansion downloader's client side: no download is ever started, and the client stub passes the state and progress messages sent to its messenger on to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final int MSG_ONSERVICECONNECTED = 12;

	public static final int NO_DOWNLOAD_REQUIRED = 0;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return NO_DOWNLOAD_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return NO_DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_ONDOWNLOADSTATE_CHANGED:
						client.onDownloadStateChanged(msg.arg1);
						break;
					case MSG_ONDOWNLOADPROGRESS:
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
						break;
					case MSG_ONSERVICECONNECTED:
						client.onServiceConnected(msg.replyTo);
						break;
					default:
						super.handleMessage(msg);
				}
			}
		});
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			/** No download service runs, so there is nothing to bind to. */
			@Override
			public void connect(Context c) {
			}

			@Override
			public void disconnect(Context c) {
			}
		};
	}
}
