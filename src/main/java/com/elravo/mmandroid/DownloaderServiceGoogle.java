package com.elravo.mmandroid;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the main expansion file; the preloader and
 * DownloaderAlarmRecieverGoogle start it when the file is missing.
 */
public class DownloaderServiceGoogle extends DownloaderService {
}
