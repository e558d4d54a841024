/*
 * Handles the result of a Facebook Graph friend-list request. On success it takes the "data" array
 * from the raw response JSON and sends it to the server through NetworkProtocol.dailySync under
 * "friendsFB". It then replaces the contents of UserFacebookStorage with one record per friend.
 * The server reply arrives later, hides the request dialog and, on status "OK" or "no data", saves
 * the sync time and restarts the sync timer. Graph errors are only logged, and any exception is
 * printed and swallowed.
 */
package com.elravo.mmandroid.social.facebook;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager.RequestManagerImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequestListener implements Request.GraphUserListCallback 
{
	@Override
	public void onCompleted(List<GraphUser> users, 
	                        Response response) {
	    try 
	    {
	    	if (response.getError() != null)
	    	{
		    	Log.d("fb|FriendRequestListener", "response.getError()="+response.getError().toString());
	    	} 
	    	else
    		{
	    		Log.d("fb|FriendRequestListener", "response.toString()="+ response.toString());
	    		// Friends are read from the raw JSON rather than from the typed users list.
	    		JSONObject json = response.getGraphObject().getInnerJSONObject();
	    		JSONArray friends = json.getJSONArray("data");
	    		// The upload starts before local storage is rewritten; its callback runs on its
	    		// own, whatever happens to the loop below.
	    		NetworkProtocol.dailySync(friends.toString(), "friendsFB", new IHTTPCallback()
        		{
					@Override
					public void httpCallback(HashMap<String, Object> response)
					{
						RequestManagerImpl.get().hideDialog();
						String statusResponse = (String) response.get("status");
						if (statusResponse.equals("OK")||statusResponse.equals("no data"))
						{
							SessionStore.saveSyncTime(LiquidStorage.getMapActivity());
							LiquidStorage.getMapActivity().facebook.initTimerForSync(true);
						}
					}
        		});
        		int length = 0;
                if (friends!=null)
                {
                	length = friends.length();
                }
                Log.d("fb", "Кол-во друзей FB: "+length);
                Log.d("fb", friends.toString());
                // Clearing first makes storage mirror exactly this response; an exception partway
                // through leaves only the friends saved before it.
                UserFacebookData.UserFacebookStorage.get().removeAll();
                for (int i=0;i<length;i++)
                {
                	JSONObject friend = friends.getJSONObject(i);
                	UserFacebookData fbUser = new UserFacebookData(friend);
                	UserFacebookData.UserFacebookStorage.get().save(fbUser);
                }
	    	}
		} 
	    catch (Exception ex) 
	    {
	    	ex.printStackTrace();
		}                          
	}
}
