/*
 * Reloads the friend data from the local user_social_info table: it clears the friend and
 * social-info lists, then walks every row. The row whose id matches the current user's social info
 * id becomes the user's own record, and each other row with friend status is added to the
 * social-info list.
 */
package com.elravo.mmandroid.commands;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

public class FriendsCommand {
	public static final String TABLE_FRIENDS = "friends";
	private final String CURRENT_STATE = "FriendCommand.fillFromDB()";
	
	
	public FriendsCommand() {
		//empty
	}
	
	/**
	 * fill friends storage from DB
	 */
	public void fillFromDB() {
		SQLiteDatabase myDbReader = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		FriendStorage.friendList.clear();
		FriendStorage.socialInfoList.clear();
		try {
			Cursor cursor = myDbReader.query("user_social_info", null,null,null,null,null,null);
			if( cursor.moveToFirst()) {
				do {
					// The user's own row is checked first, so it never enters the friend list even
					// when its status is the friend status.
					if( cursor.getInt( cursor.getColumnIndex("id") ) == UserStorage.socialInfoId )
						FriendStorage.mySocialInfo = new UserSocialInfoData(cursor);
					else { 
						if(cursor.getInt( cursor.getColumnIndex("status") ) == UserSocialInfoCommand.SOCIAL_STATUS_FRIEND)
							FriendStorage.socialInfoList.add( new UserSocialInfoData(cursor) );						
					} 									
				} while( cursor.moveToNext() );
			}
			cursor.close();
		} catch( Exception e) {
			Log.e(CURRENT_STATE, "Error in database reading : " + e.toString() );
		} finally {
			// Runs whether the query succeeded or threw, so the user database is closed after
			// every call.
			DataBaseHelper_v2.closeUserDb();
		}
	}
}
