/*
 * Shows the player's VK friends who do not yet use the app, so one can be picked for an invite.
 * The data arrives in a fixed chain of calls. show() asks VKManager for the ids of friends who
 * already use the app. VKManager hands them to loadFriends, which stores them and then requests
 * the full friends list. VKManager hands that list to setFriendsList, which drops the app users
 * and attaches the grid adapter.
 */
package com.elravo.mmandroid.social.vksdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.FriendGiftItem;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class VKFriendsInviteWindow extends BaseWindow{

    /**
     * Ids of friends who already use the app. loadFriends fills this list and setFriendsList reads
     * it, so it must be filled before the friends list arrives.
     */
    private ArrayList<Integer> listFriendsWithAppID = new ArrayList<Integer>();
    private VKList<VKApiUserFull> friendsList = null;
	private GridView friends = null;
	private FriendGiftItem.OnChooseFriend callback = null;

	public VKFriendsInviteWindow(Context context) {
		super(context, R.layout.dialog_friend_choose, false);

		findViewById(R.id.dialog_friend_gift_image).setVisibility(View.GONE);
		findViewById(R.id.dialog_friend_gift_name).setVisibility(View.GONE);
	}
	
	@Override
	public void show() {
		super.show();
		VKManager.get().getAppUsers(this);
	}	
	
	public void loadFriends(JSONArray jsonArray){
		// Clears the ids from an earlier show so they do not pile up. A null or empty array leaves
		// the list empty, and then no friend is filtered out.
		listFriendsWithAppID.clear();
		try {
		if (jsonArray != null && jsonArray.length() > 0) {
	        for (int i = 0; i < jsonArray.length(); i++)
	        	listFriendsWithAppID.add(Integer.valueOf(jsonArray.getInt(i)));
	    }
		}catch (Exception e) {e.printStackTrace();}	
		
		// Asked for only after the ids are stored, so the filter in setFriendsList sees them.
		VKManager.get().getFriendsList(this);
	}
	
	public void setFriendsList(VKList<VKApiUserFull> list){
		friendsList = list;
		// The window keeps the same list object VKManager passed in and removes the app users from
		// it in place.
		if (listFriendsWithAppID.isEmpty() == false){
			// remove friends who already use the app
			for (Iterator<VKApiUserFull> iterator = friendsList.iterator(); iterator.hasNext(); ) {
				VKApiUserFull user = iterator.next();
				// user.id is an int that is boxed to Integer here, so it matches the Integer
				// values stored by loadFriends.
				if (listFriendsWithAppID.contains(user.id))
			        iterator.remove();
			}
		}
		
		friends = (GridView) findViewById(R.id.friends_grid);
		friends.setAdapter(new VKFriendsAdapter(this));			
	}
	
    /**
     * Every method of the adapter reads the outer friendsList directly, so the adapter shows
     * whatever that field holds at the time of the call.
     */
    private class VKFriendsAdapter extends BaseAdapter {
        
		private VKFriendsInviteWindow window = null;

		public VKFriendsAdapter(VKFriendsInviteWindow wind){
			window = wind;
		}
    	
    	@Override
    	public int getCount() {
    		return friendsList.size();
    	}
    
    	@Override
    	public Object getItem(int position) {
    		return friendsList.get(position);
    	}
    
    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}
    
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	FriendGiftItem item;

        	// Reuses a recycled FriendGiftItem when the grid offers one and creates a new one
        	// otherwise.
        	if (convertView == null)
        		item = new FriendGiftItem(getContext(), window, callback);
        	else
        		item = (FriendGiftItem) convertView;

        	item.setData(getItem(position));
            
            return item;
        }
    }
}
