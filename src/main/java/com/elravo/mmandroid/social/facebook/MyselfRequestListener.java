/*
 * Handles the Graph "me" request by copying the player's Facebook id, name and gender into static
 * UserStorage fields. It then persists them through the map activity's facebook object. Errors are
 * logged as warnings; exceptions are printed and swallowed, so fields set before a failure stay
 * set.
 */
package com.elravo.mmandroid.social.facebook;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;

public class MyselfRequestListener implements Request.GraphUserCallback 
{
	@Override
	public void onCompleted(GraphUser user, 
	                        Response response) 
    {
	    try 
	    {
	    	if (response.getError() != null)
	    	{
		    	Log.w("fb|MyselfRequestListener", "Error=" + response.getError());
	    	} 
	    	else
    		{
		    	Log.d("fb|MyselfRequestListener", "Response: " + response);
                String fbUid = user.getId();
                UserStorage.facebookId = fbUid;
                String name = user.getName();
                UserStorage.facebookName = name;
                // The profile link is only logged, not stored.
                String link = user.getLink();
                // Gender is read from the raw property map, not from a typed getter.
                UserStorage.facebookGender = user.asMap().get("gender").toString();
                LiquidStorage.getMapActivity().facebook.save();
                Log.d("fb|MyselfRequestListener", "fb_id = "+fbUid+" name: "+ name + 
                		" link: "+link+ " facebookGender: " + UserStorage.facebookGender);
	    	}
		} 
        catch (Exception e) 
        {
	    	e.printStackTrace();
		}	    
	}
}
