/*
 * Download task for one content pack, identified by the pack id held in urlString. After a
 * successful download it records the pack as loaded with its zip size, then refreshes the images,
 * quest panel, sounds and user events that depend on the pack.
 */
package com.elravo.mmandroid.dlc;

import android.content.Context;

import com.elravo.mmandroid.components.ImagePreloader;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;

public class BundleDownloadTask extends DownloadTask {
	
	public BundleDownloadTask(Context context, String idPack) {
		super(context, idPack);
	}

	@Override
	public String getUrl() {
		return "http://content.example/cont_bundle_cut/"+urlString+".zip";
	}

	public String getIdPack() {
		return urlString;
	}

	public long getSize() {
		return sizeZipPack;
	}
	
	@Override
	protected void onTaskSucceeded() {
		// The superclass handling runs first. The size stored next is the value that
		// BundleInfoStorage.checkContentPacks later compares against the server's value.
		super.onTaskSucceeded();
		// set bundle status
		new BundleInfoStorage(mContext).load(urlString, sizeZipPack);
		
		// reload image for room decoration
		ImagePreloader.getInstance().clear();
		InitQuestPanel.getInstance().onImagePackLoaded();
		
		// reload sound
		SoundManager.get().loadDownloadableSounds();
		
		UserEventData.UserEventStorage.get().contentPackDownloaded(urlString, MiscFuncs.getSystemTime());
	}

}
