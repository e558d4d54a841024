/*
 * Static helpers over the private SharedPreferences file "facebook-session". It holds the Facebook
 * id and name, the last friend-sync time, the last relogin-after-error time, the last
 * birthday-permission request time and an access token. Each timestamp is
 * MiscFuncs.getSystemTime() at the moment of the call and reads back as 0 when never saved. save
 * and restore mirror UserStorage.facebookId and facebookName; restoreSyncTime copies the sync time
 * into the static syncTime field, the only in-memory state here.
 */
package com.elravo.mmandroid.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

public class SessionStore {
    private final static String KEY = "facebook-session";
    private final static String TOKEN = "access_token";
    private final static String FB_ID = "fb_id"; 
    private final static String FB_NAME = "fb_name"; 
    private final static String SYNC_TIME = "sync_time";
    private final static String RELOGIN_AFTER_ERROR_TIME = "relogin_after_error_time";
    private final static String BIRTHDAY_PERMISSION_REQUEST_TIME = "BIRTHDAY_PERMISSION_REQUEST_TIME";
    
    /**
     * Remains 0 until restoreSyncTime runs, and also when no sync was ever saved.
     */
    public static long syncTime = 0;

    public static boolean save(Context context) 
    {
        SharedPreferences.Editor editor = 
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // These literal keys match the values of FB_ID and FB_NAME, so restore reads back what is
        // written here.
        editor.putString("fb_id", UserStorage.facebookId);
        editor.putString("fb_name", UserStorage.facebookName);

        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }    

    public static void restore(Context context) 
    {
        SharedPreferences savedSession =
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String fb_id = savedSession.getString("fb_id", UserStorage.facebookId);
        // A missing key yields the current UserStorage value, and an empty stored string falls
        // back to it too. Example: stored empty and current "123" keeps "123".
        fb_id = (fb_id.equals(""))?UserStorage.facebookId:fb_id;
        UserStorage.facebookId = fb_id;
        String fb_name = savedSession.getString("fb_name", UserStorage.facebookName);
        fb_name = (fb_name.equals(""))?UserStorage.facebookName:fb_name;
        UserStorage.facebookName = fb_name;
    }    

    public static boolean saveSyncTime(Context context) 
    {
        SharedPreferences.Editor editor = 
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Called after a server sync reply of "OK" or "no data", so it marks the last successful
        // friend sync.
        editor.putLong("sync_time", MiscFuncs.getSystemTime());
        return editor.commit();
    }    

    public static boolean restoreSyncTime(Context context) 
    {
        SharedPreferences savedSession =
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SessionStore.syncTime = savedSession.getLong("sync_time", 0);
        // Always returns true; a missing key loads 0.
        return true;
    }    
    
    
    public static void saveReloginTime(Context context) 
    {
        SharedPreferences.Editor editor = 
                context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            editor.putLong(RELOGIN_AFTER_ERROR_TIME, MiscFuncs.getSystemTime());
            // Unlike save, this ignores the commit result.
            editor.commit();    
    }

    public static long getReloginTime(Context context) 
    {
        SharedPreferences savedSession =
                context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Returns 0 if saveReloginTime was never called or after clear.
        return savedSession.getLong(RELOGIN_AFTER_ERROR_TIME, 0);
    }

    //попросили доступ к дате рождения через фб
    public static void saveBirthdayPermissionRequestTime(Context context) 
    {
        SharedPreferences.Editor editor = 
                context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            editor.putLong(BIRTHDAY_PERMISSION_REQUEST_TIME, MiscFuncs.getSystemTime());
            editor.commit();    
    }

    //returns last birthday permission request time
    public static long getBirthdayPermissionRequestTime(Context context) 
    {
        SharedPreferences savedSession =
                context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return savedSession.getLong(BIRTHDAY_PERMISSION_REQUEST_TIME, 0);
    }

    public static void clear(Context context) 
    {
        SharedPreferences.Editor editor = 
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Wipes every key in the file, including the sync, relogin and birthday-request times.
        editor.clear();
        editor.commit();
    }
    
    public static String getAccessToken(Context context)
    {
        SharedPreferences savedSession =
                context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Returns null when no token is stored.
        return savedSession.getString(TOKEN, null);	
    }
    
    public static void removeAccessToken(Context context) 
    {
        SharedPreferences.Editor editor = 
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Putting null removes the key, so getAccessToken returns null afterwards.
        editor.putString(TOKEN, null);
        editor.commit();
    }
    
}
