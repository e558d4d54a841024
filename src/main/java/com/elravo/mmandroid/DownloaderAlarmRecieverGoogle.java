/*
 * Handles an alarm broadcast by asking the expansion downloader library to start
 * DownloaderServiceGoogle if a download is still required.
 */
package com.elravo.mmandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DownloaderAlarmRecieverGoogle extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    DownloaderServiceGoogle.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed, and the receiver returns without starting
            // anything.
            e.printStackTrace();
        }
    }
}
