/*
 * Runs single write statements on the user database, opening it writable for each call and closing
 * it in a finally block; each helper returns true on success and false after logging a
 * SQLException.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.db.DataBaseHelper_v2;

public class DatabaseCommon {

    
    
    public static boolean database_common_delete(String table, String where) {
        SQLiteDatabase myDbWriter = null;
        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
            // Builds the statement by string formatting, e.g. daily_limit and type_id=1 give
            // DELETE FROM daily_limit WHERE type_id=1.
            myDbWriter.execSQL(String.format("DELETE FROM %s WHERE %s", table, where));
            return true;
        } catch (SQLException exception) {
            Log.e("DatabaseCommon.get", String.format("DBError querying %s: %s", table, exception.toString()));
            return false; // on error
        } finally {
            if (myDbWriter != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }        
    }
    
    
    public static boolean database_common_try_execute(String query) {
        SQLiteDatabase myDbWriter = null;
        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
            // execSQL returns no rows, so only statements whose result is not needed fit here.
            myDbWriter.execSQL(query);
            return true;
        } catch (SQLException exception) {
            Log.e("DatabaseCommon.try_execute", String.format("DBError querying %s: %s", query, exception.toString()));
            return false; // on error
        } finally {
            if (myDbWriter != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }        
    }
    
    public DatabaseCommon()
    {        
    }
    
    
}
