/*
 * Turns the user's game state into JSON and uploads it with a short metadata string. The JSON is
 * either a full dump of every table in the user SQLite database or a short summary taken from
 * in-memory storages. processSendInfo calls dumpInfo, which picks one of the two dumps, then
 * deflates and Base64-encodes it through packData and wraps it. A successful full upload stores
 * its time in a user setting, which sendFullInfoIfNeeded reads to skip repeated uploads.
 * unpackData reverses packData. The nested listener handles server actions that restore saved
 * data, restarting the app afterwards, or that request a full upload.
 */
package com.elravo.mmandroid.net;

import android.content.Context;
import android.content.Intent;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.Version;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.WishListData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoDumper {

	/**
	 * Name of the user setting row that holds the time of the last successful full upload; the
	 * upload callback writes it and sendFullInfoIfNeeded reads it.
	 */
	private static final String SETTING_FULL_SAVE_TIME = "FULL_SAVE_TIME";
	
	/**
	 * Relaunches the app's launch intent from the current activity with clear-top and new-task
	 * flags, then ends the process with status 1 so the app starts again from fresh state; it is
	 * called only after a restore has been set up.
	 */
	private static void restartActivity()
	{
		Context _context = LiquidStorage.getCurrentActivity();
		Intent i = _context.getPackageManager().getLaunchIntentForPackage( _context.getPackageName() );
		       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		       i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		       _context.startActivity(i);
		       System.exit(1);
	}
	
	/**
	 * Reads table names from sqlite_master, leaving out sqlite_sequence and android_metadata.
	 * Returns null on any error and an empty list when there are no tables.
	 */
	private ArrayList<String> allTables() {
		SQLiteDatabase db = null;
		ArrayList<String> result = new ArrayList<String>();
		try {
			db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			Cursor c = db.query("sqlite_master",new String[]{"name"},"type=\'table\' and name!=\'sqlite_sequence\' and name!=\'android_metadata\'",null,null,null,null);
			if(c.moveToFirst()) {
				do {
					result.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception ex) {
			Log.e("UserInfoDumper.allTables","Error getting tables: "+ex.toString());
			return null;
		} finally {
			// The database is closed through the helper, and only if it was opened; this runs
			// before returning, so jsonFullInfo has to open it again.
			if(db!=null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		return result;
	}
	
	/**
	 * Dumps every user table into one JSON object keyed by table name; each value is an array of
	 * row objects mapping column name to string value, and blob columns are written as empty
	 * strings. A table with two rows gives {"t":[{...},{...}]}, and an empty table gives []. Any
	 * failure returns null, so a partial dump is never returned.
	 */
	private String jsonFullInfo() {
		SQLiteDatabase db = null;
		AbstractWindowedCursor c = null;
		JSONObject result = new JSONObject();
		try {
			// allTables closes the user database in its finally block, which is why the database
			// is opened again after it.
			ArrayList<String> tbls = allTables();
			if(tbls==null) throw new Exception("cant get tables");
			db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			for(String tbl : tbls) {
				JSONArray arr = new JSONArray();
				// The cast to AbstractWindowedCursor is what makes isBlob available below.
				c = (AbstractWindowedCursor)db.query(tbl, null, null, null, null, null, null);
				String[] cols = c.getColumnNames();
				if(c.moveToFirst()) {
					do {
						JSONObject row = new JSONObject();
						for(int col=0;col<cols.length;col++) {
							String val = "";
							if(!c.isBlob(col)) {
								val = c.getString(col);
							}
							row.put(cols[col], val);
						}
						arr.put(row);
					} while(c.moveToNext());
				}
				c.close();
				// Setting c to null after closing it stops the finally block from closing it a
				// second time; if a query fails partway through, the finally block closes the
				// cursor that is still open.
				c = null;
				result.put(tbl, arr);
			}
		} catch (Exception ex) {
			Log.e("UserInfoDumper.jsonFullInfo","Error dumping database: "+ex.toString());
			return null;
		} finally {
			if(c!=null) {
				c.close();
			}
			if(db!=null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		return result.toString();
	}
	
	/**
	 * Builds a compact profile from in-memory storages rather than the database: stats, friend
	 * counts, avatar, social fields, inventory tallies, sets, rooms, wish list, map objects and
	 * helper friends. Any exception drops the whole summary and returns null.
	 */
	private String jsonShortInfo() {
		JSONObject result = new JSONObject();
		try {
			result.put("level", UserStorage.getLevel());
			result.put("reputation", UserStorage.getReputation());
			result.put("exp", UserStorage.getExp());
			result.put("enegry", UserStorage.getEnergy());
			result.put("enegryMax", UserStorage.getEnergyMax());
			result.put("endurance", UserStorage.getEndurance());
			result.put("enduranceMax", UserStorage.getEnduranceMax());
			result.put("friends", FriendStorage.getNumFriends());
			result.put("helpers", FriendStorage.getFreeFriends().size());
			UserSocialInfoData soc = UserStorage.getSocialInfo();
			// The avatar comes from the social info when it is present, otherwise from
			// UserStorage.avatar; a null or non-numeric value leaves avatarId at 0.
			String ava = (soc==null) ? UserStorage.avatar : soc.avatar;
			int avatarId = 0;
			try {
				avatarId = Integer.parseInt(ava);
			} catch (Exception ex) {}
			result.put("avatar", avatarId);
			result.put("nickname", (soc==null) ? "" : soc.nickname);
			result.put("houseName", (soc==null) ? "" : soc.houseName);
			result.put("profession", (soc==null) ? 0 : soc.professionId);
			int artifacts = 0;
			int collections = 0;
			JSONObject setArtifacts = new JSONObject();
			// A single pass over the inventory. Items whose artikul belongs to a set (setId > 0)
			// are recorded by artikul id with their count, and the artifact and collection-bonus
			// types are tallied. The counters count inventory entries, not their cnt, and one item
			// can land in both the set map and a counter.
			for(InventoryData inv : InventoryStorage.getInventoryVector()) {
				if(inv.getArtikul().setId>0) {
					setArtifacts.put(String.valueOf(inv.artikulId), inv.getCnt());
				}
				if(inv.getArtikul().typeId==ArtikulStorage.ARTIFACT_TYPE_ARTIFACT) {
					artifacts++;
				}
				if(inv.getArtikul().typeId==ArtikulStorage.ARTIFACT_TYPE_COLLECTION_BONUS) {
					collections++;
				}
			}
			result.put("setArtifacts", setArtifacts);
			result.put("artifacts", artifacts);
			result.put("collections", collections);
			JSONObject sets = new JSONObject();
			for(UserSetData set : UserSetData.UserSetStorage.get().all()) {
				sets.put(String.valueOf(set.setId), set.count);
			}
			result.put("sets", sets);
			JSONArray rooms = new JSONArray();
			for(UserRoomData room : UserRoomStorage.get().all()) {
				JSONObject oneRoom = new JSONObject();
				// The room's "mode" is taken from _nextModeId.
				oneRoom.put("mode",room._nextModeId);
				oneRoom.put("pheno",room.phenomenonId);
				oneRoom.put("id", room.roomId);
				rooms.put(oneRoom);
			}
			result.put("rooms",rooms);
			JSONArray wishes = new JSONArray();
			for(Integer wishId : WishListData.getInstance().artikulIds) {
				wishes.put(wishId);
			}
			result.put("wishList", wishes);

			JSONArray map_objects = new JSONArray();
			for (String code : MapArtefactData.MapArtefactStorage.completeMapArts.keySet())
			{
				// Map entries whose code contains EMPTY_CODE_ are left out of map_objects.
				if (!code.contains("EMPTY_CODE_"))
				{
					JSONObject map_object = new JSONObject();
					map_object.put("code", code);
					map_object.put("level", MapArtefactData.MapArtefactStorage.completeMapArts.get(code).objectLevel);
					map_objects.put(map_object);
				}
			}
			result.put("map_objects", map_objects);

			JSONArray friendWalkers = new JSONArray();
			// The locked friend, if there is one, comes first in friendWalkers, followed by the
			// free friends; "helpers" above counts only the free friends.
			UserSocialInfoData lockedFriend = FriendStorage.getLockedFriend();
			if (lockedFriend!=null) {
				friendWalkers.put(getFriendJSON(lockedFriend));
			}
			for (UserSocialInfoData friend : FriendStorage.getFreeFriends())
			{
				friendWalkers.put(getFriendJSON(friend));
			}
			result.put("friendWalkers", friendWalkers);
			
		} catch (Exception ex) {
			Log.e("UserInfoDumper.jsonShortInfo","Cant get short info: "+ex.toString());
			return null;
		}
		return result.toString();
	}

	/**
	 * Serializes the five fields sent for each walker; a JSONException reaches jsonShortInfo's
	 * handler, which drops the whole summary.
	 */
	private JSONObject getFriendJSON(UserSocialInfoData friend) throws JSONException {
		JSONObject friendObject = new JSONObject();
		friendObject.put("nickname", friend.nickname);
		friendObject.put("locked", friend.locked);
		friendObject.put("helps", friend.helps);
		friendObject.put("helpedTime", friend.helpedTime);
		friendObject.put("id", friend.id);
		return friendObject;
	}

	/**
	 * Deflates the string's bytes at best compression, appends the uncompressed byte count and
	 * Base64-encodes the result, returning null on failure. getBytes uses the default charset, so
	 * sz is a byte count and can exceed the character count for non-ASCII text.
	 */
	private String packData(String data) {
		String result = null;
		try {
			Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
			def.setInput(data.getBytes());
			int sz = data.getBytes().length;
			def.finish();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Because finish() has already been called, deflate keeps filling the 8192-byte buffer
			// until all compressed output is drained, and each chunk is appended.
			while (!def.finished()) {
				int byteCount = def.deflate(buf);
				baos.write(buf, 0, byteCount);
			}
			def.end();
			// trailing 4 bytes: uncompressed size, big-endian
			baos.write(sz >> 24);
			baos.write(sz >> 16);
			baos.write(sz >> 8);
			baos.write(sz);
			result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (Exception ex) {
			Log.e("UserInfoDumper.packData", "Error packing data: " + ex.toString());
		}
		return result;
	}
	
	/**
	 * Base64-decodes the input, reads the last four bytes as the expected uncompressed length,
	 * inflates the rest and requires exactly that many bytes to come out. Returns null on any
	 * mismatch or error.
	 */
	public static String unpackData(String data) {
		String result = null;
		try {
			byte[] bts = Base64.decode(data, Base64.DEFAULT);
			if (bts.length < 4) throw new Exception("Cant unpack");
			int sz = 0;
			// Masking with 255 undoes Java's sign extension of bytes; trailing bytes 0, 0, 1, 44
			// give 256 + 44 = 300. A length with its top bit set becomes negative and is rejected
			// below.
			sz |= (bts[bts.length - 1] & 255);
			sz |= (bts[bts.length - 2] & 255) << 8;
			sz |= (bts[bts.length - 3] & 255) << 16;
			sz |= (bts[bts.length - 4] & 255) << 24;
			if (sz < 0) throw new Exception("Cant unpack");
			Inflater inf = new Inflater();
			inf.setInput(bts, 0, bts.length - 4);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int total = 0;
			try {
			while (total < sz && !inf.finished()) {
				// Each call asks for no more than the bytes still expected, so the output never
				// exceeds sz. A zero result while the inflater needs input or a dictionary means
				// the stream cannot go further, and breaking out avoids an endless loop.
				int n = inf.inflate(buf, 0, Math.min(buf.length, sz - total));
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
				out.write(buf, 0, n);
				total += n;
			}
			} finally {
				// end() frees the inflater's native memory even when inflate throws.
				inf.end();
			}
			// A stream that yields fewer bytes than the trailer promises fails here, and the
			// result stays null.
			if (total != sz) throw new Exception("Cant unpack");
			result = new String(out.toByteArray());
		} catch (Exception ex) {
			Log.e("UserInfoDumper.unpackData", "Error unpacking data: " + ex.toString());
		}
		return result;
	}
	
	/**
	 * Produces the chosen JSON dump. When packed is set, it wraps the packed text as an object
	 * with "upsz" and "data", adding "ver" only for short dumps. Returns null if dumping or
	 * packing fails; without packing, the raw JSON is returned.
	 */
	public String dumpInfo(boolean packed, boolean fullInfo) {
		String result = null;
		String info = (fullInfo) ? jsonFullInfo() : jsonShortInfo();
		if(info!=null) {
			// upsz is the JSON's character count taken before packing, not the byte count stored
			// in the packed trailer.
			int unpackedSize = info.length();
			if(packed) {
				info = packData(info);
			}
			if(info!=null) {
				if(packed) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("upsz",unpackedSize);
						obj.put("data",info);
						if(!fullInfo) {
							obj.put("ver",String.valueOf(Version.shortSaveVersion));
						}
					} catch (JSONException ex) {
						Log.e("UserInfoDumper.dumpInfo", "Error making json response: "+ex.toString());
					}
					// If a put fails, the partly filled object is still returned.
					info = obj.toString();
				}
				result = info;
			}
		}
		return result;
	}
	
	/**
	 * Always dumps in packed form, builds the meta string as comma-separated key:value pairs, and
	 * uploads both through NetworkProtocol.userInfoSave with the force flag. Errors are only
	 * logged, and only a successful full upload updates the stored full-save time.
	 */
	public void processSendInfo(boolean fullInfo, final boolean isForce) {
		String data = dumpInfo(true, fullInfo);
		if(data==null) {
			Log.e("UserInfoDumper.processSendInfo","Info not dumped");
		} else {
			final boolean isFull = fullInfo;
		    // For full saves, ver is the last entry of this split, "5"; short saves use
		    // Version.shortSaveVersion.
		    String[] dbver = "1,3,5".split(",");
			String meta = "time:"+String.valueOf(MiscFuncs.getSystemTime());
			meta += ",level:"+String.valueOf(UserStorage.getLevel());
			meta += ",exp:"+String.valueOf(UserStorage.getExp());
			meta += ",coins:"+String.valueOf(UserStorage.getMoney());
			meta += ",gems:"+String.valueOf(UserStorage.getRealMoney());
			meta += ",ver:" + (isFull ? dbver[dbver.length-1] : String.valueOf(Version.shortSaveVersion));
			meta += ",profession:"+UserStorage.professionId;
			Log.d("UserInfoDumper.processSendInfo","Sending userInfo "+(isFull?"full":"short"));
			NetworkProtocol.userInfoSave(data, meta, isFull, new IHTTPCallback() {
				@Override
				public void httpCallback(HashMap<String, Object> response) {
					// The response must carry "status" as a String; any status other than "error"
					// counts as success.
					if(((String)response.get("status")).equals("error")) {
						Log.e("UserInfoDumper.processSendInfo","Cant send userInfo: "+(String)response.get("textError"));
					} else {
						if(isFull) {
							// The setting row is looked up by its unique name and created with
							// that name when it is absent.
							UserSettingsData op = UserSettingsData.UserSettingsStorage.get().itemByUniqueIndex(SETTING_FULL_SAVE_TIME);
							if(op==null) {
								op = new UserSettingsData();
								op.name = SETTING_FULL_SAVE_TIME;
							}
							op.value = String.valueOf(MiscFuncs.getSystemTime());
							UserSettingsData.UserSettingsStorage.get().save(op);
						}
					}
				}
			}, isForce);
		}
	}
	
	/**
	 * Skips the full upload while the stored full-save time plus 86400 is still later than the
	 * current system time; with no stored setting it always sends. For example, saved at 1000 and
	 * now 50000: 87400 > 50000, so nothing is sent. The stored value must parse as a long or
	 * parseLong throws.
	 */
	public static void sendFullInfoIfNeeded(final boolean newThread, final boolean isForce) {
		UserSettingsData op = UserSettingsData.UserSettingsStorage.get().itemByUniqueIndex(SETTING_FULL_SAVE_TIME);
		if(op!=null) {
			long savetime = Long.parseLong(op.value);
			if((savetime+24*60*60L)>MiscFuncs.getSystemTime()) {
				Log.d("UserinfoDumper", "fullInfo saving not needed");
				return;
			}
		}
		sendFullInfo(newThread, isForce);
	}
	
	/**
	 * With newThread false, the caller blocks until the dump is built and the upload call returns;
	 * otherwise the same work runs on a new thread.
	 */
	public static void sendFullInfo(final boolean newThread, final boolean isForce) {
		if(!newThread) {
			new UserInfoDumper().processSendInfo(true,isForce);
		} else {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					new UserInfoDumper().processSendInfo(true,isForce);
					
				}
			});
			t.start();
		}
	}
	
	public static void sendShortInfo(final boolean newThread, final boolean isForce) {
		// Short info is sent only once social info is available.
		if(UserStorage.getSocialInfo()!=null) {
			if(!newThread) {
				new UserInfoDumper().processSendInfo(false,isForce);
			} else {
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						new UserInfoDumper().processSendInfo(false,isForce);
						
					}
				});
				t.start();
			}
		}
	}
	
	/**
	 * Singleton listener for three server actions; init() must be called to register it with
	 * StatProtocol before any action reaches it.
	 */
	public static class UserInfoActionListener  implements StatProtocol.IServerActionListener {
		private static UserInfoActionListener _instance = null;
		public static UserInfoActionListener get() {
			if(_instance == null) {
				_instance = new UserInfoActionListener();
			}
			return _instance;
		}
		public void init() {
			StatProtocol.addActionListener("restoreWindow", this);
			StatProtocol.addActionListener("restoreFullSave", this);
			StatProtocol.addActionListener("sendFullSave", this);
		}
		@Override
		public void onServerAction(String actionOrEventName, JSONObject json) throws Exception {
			if(actionOrEventName.equals("restoreWindow")) {
				// Whatever status the message box closes with, the restore flag is set and the app
				// restarts.
				MessageBox.showMessage(Lang.text("restore.message"), Lang.text("restore.title"), R.color.red, Lang.text("restore.btn"), "", new MessageBox.MessageBoxListener() {
					@Override
					public void onClose(int status) {
						UserInfoRestore.setRestore(LiquidStorage.getCurrentActivity());
						restartActivity();
					}
				});
			} else if(actionOrEventName.equals("restoreFullSave")) {
				String[] currentData = "1,3,5".split(",");
				String currentVersion = currentData[currentData.length-1];
				// A response without ver or save shows an error naming what is missing, with save
				// checked first, instead of restoring. Otherwise the whole json goes to
				// UserInfoRestore and the app restarts.
				if(!json.has("ver") || !json.has("save")) {
				    String message = String.format("Restore user data fail, ver. save = %s, ver user db = %s", !json.has("save") ? "none save data in response" : !json.has("ver") ? "none version in response" : json.getString("ver"), currentVersion);
					MessageBox.showMessage(message, Lang.text("error_header"));
				} else {
					UserInfoRestore.setRestoreWithData(LiquidStorage.getCurrentActivity(), json);
					restartActivity();
				}

			} else if(actionOrEventName.equals("sendFullSave")) {
				// The upload runs on a new thread with force set, so the confirmation is shown
				// without waiting for it.
				UserInfoDumper.sendFullInfo(true,true);
				MessageBox.showMessage("Full info send ok", Lang.text("OK"));
			}
		}

		private static JSONObject createMockData() {

			JSONObject json = null;
			try {
				json = new JSONObject("{ver:1}");
				json.put("save", new UserInfoDumper().dumpInfo(true, true));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
	}
}
