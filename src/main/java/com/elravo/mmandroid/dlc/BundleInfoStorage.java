/*
 * Tracks which content packs are installed, in a private SharedPreferences file keyed by pack
 * name, with the zip size stored as a string. The two room packs in the preloaded set count as
 * loaded whatever is stored for them. checkContentPacks drops entries whose stored size no longer
 * matches the server list, so those packs read as not loaded and are fetched again.
 */
package com.elravo.mmandroid.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.components.AmuletPanelItem;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleInfoStorage {
	/**
	 * Default returned for missing keys. It is compared by value, so a stored "none" also reads as
	 * not loaded.
	 */
	public static final String NONE = "none";
	public static final String KEY = "dlc-session";
	private static final Set<String> preloaded;
	private SharedPreferences prefs;

	static {
		preloaded = new HashSet<String>(
				Arrays.asList(
						"Room_003_Bedroom_all",
						"Room_003_Kitchen_all"
				)
		);
	}

	public BundleInfoStorage(Context context) {
		prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, so the status is on disk before the method returns.
	 */
	public void load(final String bundleName, long size) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(bundleName, Long.toString(size));
		edit.commit();
	}
	
	/**
	 * Precedence: a preloaded name is true; an absent key, an empty string or "none" is false; any
	 * other stored value, e.g. "104857", is true.
	 */
	public boolean isLoaded(final String bundleName) {
		if (preloaded.contains(bundleName))
			return true;
		if (!prefs.contains(bundleName))
			return false;
		String str = prefs.getString(bundleName, NONE); 
		if ((str.length() == 0)||(str.equals(NONE)))
			return false;
		return true;
	}

	/**
	 * For each preloaded room with no key yet, copies its image through MiscFuncs. On success it
	 * stores an empty string so the image is not copied again on the next call. On failure the key
	 * stays absent, so the copy is retried.
	 */
	public void putBitmapInSD(){
		String pathImg = null;
		String pathApkImg = null;
		SharedPreferences.Editor edit = prefs.edit();
		for (String name : preloaded){
			if (!prefs.contains(name)){
				pathImg = "gfx/rooms/"+name+File.separator;
				pathApkImg = pathImg+name+".jpg";
				String png = name+".png";
				String pathPng = pathImg+name+"_.png";
				boolean res = MiscFuncs.savePackImageToSD(pathApkImg, pathPng, png, pathImg);
				if (res){
					Log.d("BundleInfoStorage|putBitmapInSD.", "Image save to SD = "+name);
					edit.putString(name, "");
					edit.commit();
				}
				else
					Log.d("BundleInfoStorage|putBitmapInSD.", "Save error image to SD = "+name);
			}
		}
	}
	
	/**
	 * Each array element needs "pack" and "size" strings; an element that fails to parse is logged
	 * and skipped. Example: stored "5000" with server "5200" removes the key and unmarks the
	 * amulet action, while stored "none" or "5200" leaves it alone. The amulet list event fires
	 * once if any key was removed.
	 */
	public static void checkContentPacks(final JSONArray arrayPacks) {

		SharedPreferences savePrefs = LiquidStorage.getMapActivity().getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor savePrefsEditor = savePrefs.edit();
		String serverPack;
		String serverHash;
		String sharedHash;
		JSONObject pack;
		int counterUpdates = 0;
		List<String> packsUpdated = new ArrayList<String>();
	
		for (int i = 0; i<arrayPacks.length(); i++)
			try {
				pack = arrayPacks.getJSONObject(i);
				serverPack = pack.getString("pack");
				serverHash = pack.getString("size");
				sharedHash = savePrefs.getString(serverPack, NONE); 
				
				if (sharedHash.equals(NONE))
					continue;

				if (sharedHash.equals(serverHash))
					continue;
				savePrefsEditor.remove(serverPack);
				AmuletPanelItem.markActionUnclicked(serverPack);
				packsUpdated.add(serverPack);
				counterUpdates++;
			} catch (JSONException e) {
				Log.e("BundleInfoStorage","checkContentPacks: something wrong on parsing: step = "+i);
				continue;
			}

		savePrefsEditor.commit();
		if (counterUpdates > 0)
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
	}
	
}
