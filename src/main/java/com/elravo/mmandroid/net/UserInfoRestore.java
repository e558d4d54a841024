package com.elravo.mmandroid.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RestoreWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restores the user database from a dump kept in the private prefs file, driven by two flags:
 * FLAG_RESTORE (an int state) and FLAG_RESTORE_WITH_DATA (the dump itself as a JSON string).
 */
public class UserInfoRestore {
	public interface IRestoreProgress
	{
		void progress(int tableIndex, int tableCount, int rowIndex, int rowCount);
	}
	
	protected static final String FLAG_RESTORE = "restore";
	protected static final String FLAG_RESTORE_WITH_DATA = "restore_with_data";
	
	protected static final String PREFS_FILE = "device_id.xml";

	// message to show after a restore, empty if there is none
	private static String restoreMessage = "";
	
	/**
	 * Returns false only when restoreDumpFromList says so. It returns true when the prefs are null
	 * or no flag is set. If both flags are set, only the list restore runs and the data flag stays
	 * stored.
	 */
	public static boolean init(Context context) {
		boolean result=true;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			// An int flag of 0 counts as unset, while the data flag counts as soon as its key
			// exists.
			boolean restore = prefs.contains(FLAG_RESTORE) && prefs.getInt(FLAG_RESTORE, 0)!=0 ;
			boolean restoreWithData = prefs.contains(FLAG_RESTORE_WITH_DATA);
			
			// any restore 
			if (restore || restoreWithData) {
				DeviceUuidFactory.init(context);
				SystemStatisticManager.init(context);
				
				// A failed Lang init is only logged and does not stop the restore.
				try {
					new Lang().init(false, context);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// if we need restore from list
				if (restore)
					result = restoreDumpFromList(context, prefs);
				else
					if (restoreWithData)
						result = restoreDump(prefs);
			}
		}
		return result;
	}

	/**
	 * FLAG_RESTORE is 1 after setRestore and 2 after the window returned 2. False is returned for
	 * window result 2, for any unlisted result, and for results 0 and 3 once the state is 2.
	 */
	private static boolean restoreDumpFromList(Context context, SharedPreferences prefs) {
		boolean result = true;
		int restoreState = prefs.getInt(FLAG_RESTORE, 0);
		switch (RestoreWindow.showWindow(context))
		{
			case 0:
			{
				if (restoreState == 2) // second time - disable next tries
					result = false;
				break;
			}
			case 1: // clear the flag
			{
				prefs.edit().remove(FLAG_RESTORE).commit();
				break;
			}
			case 2: // mark the flag as shown twice
			{
                // Committed before returning, so the next start sees state 2.
                prefs.edit().putInt(FLAG_RESTORE, 2).commit();

				result = false;
				break;
			}
			case 3:
			{
				if (restoreState == 2) // second time - disable next tries
					result = false;
					else	// else clear the flag
						prefs.edit().remove(FLAG_RESTORE).commit();
				break;
			}
			default:
			{
	            result = false;
	            break;
			}
		}
		return result;
	}
	
	/**
	 * Always returns true. The success message is set up front and only replaced by the fail
	 * message when an exception is caught or the database restore fails.
	 */
	private static boolean restoreDump(SharedPreferences prefs) {
		restoreMessage = "Restore user data sucess";
				
		// A missing data key yields an object with an Error entry, which is logged and returned
		// without unpacking.
		try {
			// Load data
			JSONObject save = new JSONObject(prefs.getString(FLAG_RESTORE_WITH_DATA, "{Error:'Not data for restore.'}"));

			// Check error case
			if (save.has("Error")) {
				String errorText = save.getString("Error");
				Log.e("UserInfoRestore|restoreDump", errorText);
				return true;
			}
	        
	        // get udid from save for send it to server
	        String udidSource = null;
	        Log.d("UserInfoRestore|restoreDump", "check udid");
	        if (save.has("udid"))
	        {
	        	udidSource = save.getString("udid");
	        	Log.d("UserInfoRestore|restoreDump", "udidSouce=" + udidSource);
	        }
			
			// Load and check packed data
			JSONObject packedData = new JSONObject(save.getString("save"));
			
			// Check unpacked data length
			int unpackedLength = packedData.getInt("upsz");
    		String rawData = UserInfoDumper.unpackData(packedData.getString("data"));
    		// The unpacked string must be exactly upsz chars long, e.g. upsz 5120 against 5119
    		// chars is rejected as a truncated or damaged payload.
    		if (rawData.length() != unpackedLength)
    			throw new java.lang.Exception("Bad uppacked length");

			// And load it from json string into UserDB
			JSONObject dbmap = new JSONObject(rawData);
	    			
	    	//  Restore userDb from the JSON map and log the result
	        boolean success = UserInfoRestore.restore(dbmap, new UserInfoRestore.IRestoreProgress() {
				// No progress is shown for this path.
				@Override
				public void progress(int tableIndex, int tableCount, int rowIndex, int rowCount) {
				}
			});
	        if (success)
	        {
	        	// move the social info of the saved udid to this user
	        	if (udidSource != null)
	        	{
	            	Log.d("UserInfoRestore|restoreDump", "replace for udid=" + udidSource);
	            	// The move runs through the network callback, so the friends table is cleared
	            	// later, and only on status OK.
	            	NetworkProtocol.userMoveSocialInfo(udidSource, new IHTTPCallback() {
						@Override
						public void httpCallback(HashMap<String, Object> response) {
							String errorText = null;
							if (response.get("status").equals("OK"))
							{
								Log.d("vvv", "userMoveSocialInfo success");
			            		dropFriendsTable();
							}
							else
							{
								// Any status other than OK or error is logged as "error". An error
								// status logs its textError.
								errorText = "error"; // default error
								if (response.get("status").equals("error"))
									errorText = (String)response.get("textError");
							}
		                	if (errorText != null)
		                	{
	                    		Log.e("UserInfoRestore|restoreDump", "userMoveSocialInfo error=" + errorText);
		                	}
						}
	            		});
	        	}
	        	Log.d("UserInfoRestore|restoreDump", "Backup restored");
	        }
	        else
	        	restoreMessage = "Restore user data fail";
		} catch (Exception ex) {
			Log.e("UserInfoRestore|restoreDump", "Cant unpack save: " + ex.toString());
			restoreMessage = "Restore user data fail";
		}						
		
		//Reset restore with data flag
		prefs.edit().remove(FLAG_RESTORE_WITH_DATA).commit();
		return true;
	}
	
	/**
	 * Shows the pending message once, then clears it so later calls do nothing.
	 */
	public static void showRestoreMessage() {
		if (restoreMessage.length()!=0) {
			MessageBox.showMessage(restoreMessage, Lang.text("OK"));
			restoreMessage = "";
		}
	}

	public static void setRestore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().putInt(FLAG_RESTORE, 1).commit();
    }
	
	/**
	 * Read back and parsed by restoreDump on the next init.
	 */
	public static void setRestoreWithData(Context context, JSONObject userData) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().putString(FLAG_RESTORE_WITH_DATA, userData.toString()).commit();
    }
	
	
	private static void dropFriendsTable()
	{
        SQLiteDatabase db = null;
        try {
        	db = DataBaseHelper_v2.userDatabase().getWritableDatabase();
        	db.beginTransaction();
			
        	db.execSQL("DELETE FROM user_social_info");
        	
           	db.setTransactionSuccessful();
        	db.endTransaction();
        } catch (Exception ex) {
        	Log.e("UserInfoRestore", "Error restoring save: " + ex.toString());
        } finally {
        	if (db != null) {
    			DataBaseHelper_v2.closeUserDb();
            }
		}
	}

	/**
	 * Backtick quoting with embedded backticks doubled, e.g. a`b becomes `a``b`. Table and column
	 * names come straight from JSON keys.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	// replaces the user tables with the rows from the JSON map in one transaction
	@SuppressWarnings("unchecked")
	public static boolean restore(JSONObject dbmap, IRestoreProgress progress) {
        // Every table named in the map is emptied and refilled inside one transaction, while
        // tables not in the map are untouched. A SQLiteException before a table is emptied (a
        // table this database lacks) is logged and the loop moves on, and the commit still
        // happens. A SQLiteException after it, or any other exception, returns false and the
        // transaction ends without being marked successful, which rolls everything back.
        SQLiteDatabase db = null;
        try {
        	db = DataBaseHelper_v2.userDatabase().getWritableDatabase();
        	db.beginTransaction();
			
            //  Restore userDb from the JSON map
	        Iterator<String> tables = dbmap.keys();
	        int tblsCnt = dbmap.length();
	        String fldName;
	        
	        // Starts at -1 so the first table reports index 0.
	        int tblId = -1;
	        String tbl = "";
	        while (tables.hasNext())
	        {
	        	tblId++;
	        	boolean emptied = false;
	            try
	            { 
		        	tbl		= tables.next();
		            Log.d("UserInfoRestore", "restore table " + tbl);
			            
		            //clear old data
		            db.execSQL("DELETE FROM " + quoteIdentifier(tbl));
		            emptied = true;
					
					// boss tables are cleared but not refilled
					if (!tbl.equals(StorageManager.USER_TABLES.USER_BOSS_HITS.tableName) &&
						!tbl.equals(StorageManager.USER_TABLES.USER_BOSS_PARTNER.tableName))
					{
			            //insert new data
			            JSONArray  curTable = dbmap.getJSONArray(tbl);
			            JSONObject curElem;
		            	int rowsCnt = curTable.length();
			        	int rowId = -1;
			            for (int l = 0; l < curTable.length(); l++)
			            {
			    	    	rowId++;
			    	    	// Called before each row with zero-based indices. The final
			    	    	// 100/100/100/100 call follows only a successful commit.
			    	    	progress.progress(tblId, tblsCnt, rowId, rowsCnt);
			            	
		                    curElem = curTable.getJSONObject(l);
		                    Iterator<String> fields = curElem.keys();
		                    String flds 	= "";
		                    String vls  	= "";
		                    while(fields.hasNext())
		                    {
		                        fldName	=	fields.next();
		                        // Columns follow each row object's own keys, so rows of one table
		                        // may list different columns.
		                        flds	+=	(flds.length() > 0 ? "," : "")	+ quoteIdentifier(fldName);
		                        // Every value is read with getString and inserted as an escaped
		                        // text literal, leaving any conversion to the column's type
		                        // affinity.
		                        vls 	+=	(vls.length() > 0 ? "," : "")	+ "" + DatabaseUtils.sqlEscapeString(curElem.getString(fldName));
		                    }
		                    String sql_insert = "INSERT INTO " + quoteIdentifier(tbl) + "(" + flds + ") VALUES (" + vls + ");";
		                    db.execSQL(sql_insert);
			            }
					}
				}
				catch (SQLiteException ex)
		        {
	        		ex.printStackTrace();
		        	Log.e("UserInfoRestore", "Can't process with table under name: " + tbl);
		        	if (emptied) throw ex;
		        }
		    }
	        db.setTransactionSuccessful();
    	} catch (Exception ex) {    	
    		Log.e("UserInfoRestore", "Error restoring save: " + ex.toString()); 
    		return false;
    	} finally {
        	if (db != null) {
        		db.endTransaction();
    			DataBaseHelper_v2.closeUserDb();
            }
    	}

    	progress.progress(100, 100, 100, 100);
		return true;
	}
}
