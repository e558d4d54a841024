/*
 * Saves a new tutorial status to the user record and can apply a referral bonus, but only while
 * neither the current nor the new status is -1.
 */
package com.elravo.mmandroid.commands;

import android.content.ContentValues;

import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.UserStorage;

import java.util.HashMap;

public class TutorialCommand {

	/**
	 * Builds an out map holding ref_bonus and result, but callers receive null.
	 */
	public static HashMap<String, Object> tutorial_save( int status )
    {
		HashMap<String, Object> out = new HashMap<String, Object>();

        // A status of -1 on either side skips the whole update.
        if (UserStorage.getTutorialStatus() != -1 && status != -1) {
            // An empty ref_code means no referral; otherwise its bonus id comes from
            // ref_code_conf, and 0 means no bonus is applied.
            if (!UserStorage.ref_code.equals("")) {
                int bonus_id = UserStorage.ref_code_conf.get(UserStorage.ref_code);            
                if (bonus_id != 0) {            	
                	out.put("ref_bonus", Bonus.bonus_apply(bonus_id));                                         
                }
            }
            
            if ( UserStorage.getTutorialStatus() != -1 ) {        	
            	ContentValues param = new ContentValues();
            	param.put( "tutorial_status", status );
            	User.user_save(param);
            }

            out.put("result", 1);
        }
        
        return null; 
    }
	
}
