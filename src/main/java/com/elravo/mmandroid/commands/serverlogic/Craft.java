/*
 * Loads the user's craft records: each row of the user_crafts table becomes a CraftData built from
 * its artikul_id and cnt columns, and getCraftList simply delegates to user_craft_list.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.common.CraftData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.ArrayList;
import java.util.List;

public class Craft {
    
    private static final String TAG = Craft.class.getSimpleName();
    private static final String TABLE_USER_CRAFTS = "user_crafts";

    public static List<CraftData> getCraftList() {
        return user_craft_list();
    }
    
    /**
     * Returns an empty list when the table has no rows or a SQLException is caught, since the list
     * is created before the query runs.
     */
    public static List<CraftData> user_craft_list()
    {
        ArrayList<CraftData> result = new ArrayList<CraftData>();
        
        SQLiteDatabase myDbHelper = null;
        try
        {
            myDbHelper = DataBaseHelper_v2.userDatabase().getReadableDatabase();      
            Cursor c = myDbHelper.query(
                    TABLE_USER_CRAFTS,
                    new String[] { "artikul_id", "cnt" },
                    null, null, null, null, null );
            if (c.moveToFirst()) {
                do {
                    // Indexes 0 and 1 follow the column order in the projection above.
                    result.add(new CraftData(c.getInt(0),c.getInt(1)));
                } while (c.moveToNext());
            }
            c.close();
        }
        catch(SQLException exception)
        {
            Log.v(TAG,"Error in database reading.");
        }
        finally
        {
            // Closes the user database only if opening it succeeded, on both the normal and the
            // exception path.
            if(myDbHelper != null)
                DataBaseHelper_v2.closeUserDb();
        }
        return result;
    }      
    
}
