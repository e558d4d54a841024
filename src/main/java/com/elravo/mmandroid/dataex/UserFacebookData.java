/*
 * Stores a list of friend entries, each an fbid and a name string, in a user table, and builds
 * entries from JSON objects with "id" and "name" keys. Loading a row with an empty fbid or name
 * sets the static needToResync flag, which this class only sets and never clears.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.elravo.mmandroid.data.StorageManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFacebookData extends AbstractDatas.IntKeyStorageData {
	public static class UserFacebookStorage extends AbstractIntKeyUserStorageCommon<UserFacebookData>
    {
		private static UserFacebookStorage instance = null;
		public UserFacebookStorage(SQLiteDatabase database) {
			super(database, StorageManager.USER_TABLES.USER_FB.tableName, StorageManager.USER_TABLES.USER_FB.objId, StorageManager.USER_TABLES.USER_FB.numFields);
			instance = this;
		}
		public static UserFacebookStorage get(){ return instance; }
		public static HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
		
		public static boolean needToResync = false;
		@Override
		protected UserFacebookData fillData() throws Exception {
			UserFacebookData object = new UserFacebookData();
			object.fbid = this.getStringField();
			object.name = this.getStringField();
			// Example: a row saved with name "" sets needToResync on the next load.
			if (object.fbid.length() == 0 || object.name.length() == 0) needToResync = true;
			return object;
		}
		@Override
		protected boolean fillSaveData(UserFacebookData object, ContentValues[] maps) {
			super.fillSaveData(object, maps);
			maps[0].put("value", object.fbid);
			maps[1].put("value", object.name);
			return true;
		}
    }
	
	public String fbid;
	public String name;
	/**
	 * Neither loaded nor saved by the storage, so it lives only in memory.
	 */
	public String pictureURL;
	
	public UserFacebookData(){}
	public UserFacebookData(JSONObject friend){
		
		// If "id" is missing both fields stay null; if only "name" is missing fbid is kept and
		// name stays null.
		try {
			fbid = friend.getString("id");
			name = friend.getString("name");
		} catch (JSONException e) {
			Log.d("fb","UserFacebookData|bad data");
		}
	}
}
