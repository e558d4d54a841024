// Stands in for the expansion downloader's service base class: no download is ever in progress, so a start only stops it and a bound client hears that it is idle.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class DownloaderService extends Service {
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
				try {
					msg.replyTo.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_IDLE, 0));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
