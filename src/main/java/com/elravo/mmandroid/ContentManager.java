/*
 * Switches the game between the player's home map, the outdoor and cellar maps, another user's
 * map, and the inside of a room. The three init methods load each map's path graph and build
 * walker managers from it. goToFriend fetches another user's packed data, unpacks it into
 * OtherUserStorage, swaps the home panels for guest panels and sets up the neighbour arrows;
 * goHome undoes that. State is shared through static fields: the fetched JSON, the go-home button,
 * the arrow views with the neighbouring friend ids, and the help-count label. cleanMapAndInf tears
 * down the current room buttons before either map switch adds rooms again.
 */
package com.elravo.mmandroid;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Reputation;
import com.elravo.mmandroid.components.FirstFriendBonusWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.UntouchableScrollView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.FriendInitializationException;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.ReputationData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.graph.FriendWalkerManager;
import com.elravo.mmandroid.graph.GraphLoader;
import com.elravo.mmandroid.graph.WalkerManager;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.ui.widgets.BubbleWidget;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every field and method is static, so the views and ids here outlive any
 * single map visit.
 */
public class ContentManager {
	/**
	 * The graph must be loaded before both walker managers, which are built from it. A load
	 * failure is only printed, so the managers are then built from whatever graph value the map
	 * object already held.
	 */
	public static void initHome() {
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS, false);
		
        try {
            GameObjectManager.get().getMapObject().graph = GraphLoader.INSTANCE.load(1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
		 
		GameObjectManager.get().getMapObject().friendWalkerManager = new FriendWalkerManager(GameObjectManager.get().getMapObject().graph,false);
		GameObjectManager.get().getMapObject().walkerManager = new WalkerManager(GameObjectManager.get().getMapObject().graph);

		//for objects on map
		go_home_btn = (Button)LiquidStorage.getActivity().findViewById(R.id.button_go_home);
		// Dropping the cached arrows makes initArrows look them up again from the current activity
		// on the next friend visit.
		arrow_left = arrow_right = null;
		// On Full HD the button is scaled and placed by top margin instead: addRule with 0 removes
		// the ALIGN_PARENT_BOTTOM rule. The margin depends on the screen class: 1025 normal, 940
		// small, 1350 for other Full HD.
		if (LiquidStorage.isFullHD()){
			MiscFuncs.scaleAll(go_home_btn);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)go_home_btn.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			if (LiquidStorage.isNormalFullHD()){
				lp.topMargin = 1025;
			} else if (LiquidStorage.isSmallFullHD()){
				lp.topMargin = 940;
			} else if (LiquidStorage.isExtraFullHD()){
				// Extra Full HD picks between two margins: a nonzero line height gives 1350, a
				// line height of 0 gives 1446.
				if (LiquidStorage.getLineHeight() != 0){
					lp.topMargin = 1350;
				} else {
					lp.topMargin = 1446;
				}
			} else {
				lp.topMargin = 1350;
			}
						
			
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_left_friend_level)).setTextSize(7);
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_left_friend_replevel)).setTextSize(7);
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_right_friend_level)).setTextSize(7);
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_right_friend_replevel)).setTextSize(7);
		}		
		// The button stays hidden until a successful goToFriend shows it, and goHome hides it
		// again.
		go_home_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
   }
	
	/**
	 * Loads graph 2 and builds only a WalkerManager, with no friend walker manager. Monster setup
	 * depends on the cellar object's isCanGenMonsters flag, not the outdoor object's.
	 */
	public static void initOutdoorMap() {
        try {
            GameObjectManager.get().getOutdoorGameObject().graph = GraphLoader.INSTANCE2.load(2);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        GameObjectManager.get().getOutdoorGameObject().walkerManager = new WalkerManager(GameObjectManager.get().getOutdoorGameObject().graph);
        if (GameObjectManager.get().getCellarGameObject().isCanGenMonsters()){
            // The setup runs on a new background thread, so this method returns before monsters
            // and the imp are placed. The order matters: controllers are updated, duplicates
            // removed, saved monsters loaded, new ones merged in, then all are placed.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnStart();
                    Monster.removeDuplicateMonsters();
                    MonsterStorage.loadSavedMonsters();
                    MonsterStorage.updateMonsters(Monster.monster_generate(false, 0));
                    MonsterStorage.putMonstersOnOutdoorMap();
                    ImpManager.get().addImpToMap();

                }
            }).start();
        }
	}

	/**
	 * Same as initOutdoorMap but with graph 3, a FriendWalkerManager built with true, and monsters
	 * placed on the cellar map; a graph load failure is also logged under its own tag.
	 */
	public static void initCellarMap() {
        try {
            GameObjectManager.get().getCellarGameObject().graph = GraphLoader.INSTANCE3.load(3);
        } catch (Exception e){
            Log.e("vvv|initCellarMap", "error!");
            e.printStackTrace();
        }
        GameObjectManager.get().getCellarGameObject().friendWalkerManager = new FriendWalkerManager(GameObjectManager.get().getCellarGameObject().graph,true);
        GameObjectManager.get().getCellarGameObject().walkerManager = new WalkerManager(GameObjectManager.get().getCellarGameObject().graph);
        if (GameObjectManager.get().getCellarGameObject().isCanGenMonsters()){
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnStart();
                    Monster.removeDuplicateMonsters();
                    MonsterStorage.loadSavedMonsters();
                    MonsterStorage.updateMonsters(Monster.monster_generate(false, 0));
                    MonsterStorage.putMonstersOnCellarMap();
                    ImpManager.get().addImpToMap();
                }
            }).start();
        }
	}
	
	/**
	 * Holds the response array of the last friend fetch; only goToFriend reads it, and goHome sets
	 * it back to null.
	 */
	private static JSONArray json = null;
	private static void setJson(JSONArray json) {
		ContentManager.json = json;
	}
	
	/**
	 * Cached arrow views; null means initArrows must find them again in the current activity.
	 */
	private static FrameLayout arrow_left, arrow_right;
	
	/**
	 * Assigned in initHome; until then it is null, which is why setGoHomeVisible checks it.
	 */
	private static Button go_home_btn;
	
	private static void setGoHomeVisible(int state) {
		if (go_home_btn != null)
			go_home_btn.setVisibility(state);
	}
	/**
	 * Ids of the friends before and after the visited one in the active list; 0 means there is
	 * none and that arrow is hidden. The click listeners read these fields when clicked, not
	 * values captured when they were set.
	 */
	private static int prevFriendId = 0;
    private static int nextFriendId = 0;
	
	
	
	
    /**
     * A known friend who is inactive gets a "sleeps" message and no request is sent; a user not in
     * friend storage has a null lookup and goes on to the request. The callback hides the request
     * dialog, then does all view work inside runOnUiThread.
     */
    @SuppressLint("ResourceAsColor")
    public static void goToFriend(final int userId, final boolean isFriend){
        //check for sleep
        UserSocialInfoData user = FriendStorage.getFriendUserSocialInfo(userId);
        if (user != null && !user.isActive()){
        	MessageBox.Builder mb = new MessageBox.Builder(LiquidStorage.getCurrentActivity());
        	mb.setMessageColor(R.color.black);
			mb.setTitle(Lang.text("friend.sleeps.title"));
			mb.setMessage(Lang.text("friend.sleeps.description"));
			mb.show();
        	return;
        }
                         
        // Requests short info for just this one id; the handler reads "status", "response" and
        // "textError" from the reply map.
        NetworkProtocol.userShortInfoGet( new int[]{userId}, new IHTTPCallback(){	
    		@Override
    		public void httpCallback(HashMap<String, Object> response) {
    			RequestManager.RequestManagerImpl.get().hideDialog();
    			 
    			LiquidStorage.getActivity().runOnUiThread(new Runnable(){

    				@Override
    				public void run() {
    					if(response.get("status").equals("OK")){
    						
    						GameObjectManager.get().goToMapStage();
    						GameObjectManager.get().getMapObject().status.setVisibleElevator(false);
    						
    						setJson((JSONArray)response.get("response"));

    						// When the response array is null, data parsing and guest panel setup
    						// are skipped, but rooms, monsters, arrows and the go-home button
    						// below are still set up.
    						if (json != null) {
    							try {    									
    								// The first element's "data" string is itself JSON: "ver"
    								// holds the version as a string (0 when absent), "data" holds
    								// the packed payload, and "upsz" holds its expected unpacked
    								// length.
    								JSONObject ourObj = new JSONObject(json.getJSONObject(0).getString("data"));
    								int version = 0;
    								if (ourObj.has("ver")) {
    									version = Integer.parseInt(ourObj.getString("ver"));
    								}
    								String res = UserInfoDumper.unpackData(ourObj.getString("data"));
    								// The unpacked text length must equal "upsz": for example, an
    								// upsz of 5000 and 4998 unpacked characters shows a message
    								// and returns. The map stage switch and hidden elevator above
    								// still stay in effect.
    								if (res.length() != ourObj.getInt("upsz")) {
    									MessageBox.showMessage("Not valid request");
    									return;
    								}
    								// The friend data must be accepted before cleanMapAndInf runs,
    								// so a bad payload returns with the current room buttons still
    								// in place.
    								OtherUserStorage.init(userId, new JSONObject(res), version);
    								cleanMapAndInf();
    							} catch (JSONException e) {
    								MessageBox.showMessage("Invalid friend data.");
    								Log.e("ContentManager.goToFriend",e.toString());
    								return;
    							} catch (FriendInitializationException e) {
    								MessageBox.showMessage("Invalid friend data.");
    								Log.e("OtherUserStorage.init",e.toString());
    								e.printStackTrace();
    								return;
    							}
    							// The state changes to ON_FRIEND_MAP only after the friend data is
    							// accepted.
    							LiquidStorage.currentState = LiquidStorage.STATES.ON_FRIEND_MAP;
    							MapArtefactData.MapArtefactStorage.showAllMapArtefactControllers(false);
    							// A failure while updating artefacts for the other map is printed
    							// and does not stop the rest of the setup.
    							try {
    								MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnOtherMap();
    							} catch (Exception ex){
    								ex.printStackTrace();
    							}
    							// The two menu panels become INVISIBLE and keep their layout
    							// space; the other home panels become GONE. goHome reverses each
    							// of these.
    							LiquidStorage.getActivity().findViewById(R.id.menu_panel).setVisibility(View.INVISIBLE);
    							LiquidStorage.getActivity().findViewById(R.id.menu_panel_hd).setVisibility(View.INVISIBLE);
    							LiquidStorage.getActivity().findViewById(R.id.miniaction_panel).setVisibility(View.INVISIBLE);
    							LiquidStorage.getActivity().findViewById(R.id.amulet_panel).setVisibility(View.INVISIBLE);
    							LiquidStorage.getActivity().findViewById(R.id.right_panel).setVisibility(View.GONE);
    							LiquidStorage.getActivity().findViewById(R.id.status_panel_1).setVisibility(View.GONE);
    							LiquidStorage.getActivity().findViewById(R.id.status_panel_2).setVisibility(View.GONE);

    			    			LiquidStorage.getActivity().findViewById(R.id.guest_right_panel).setVisibility(View.VISIBLE);
    			    			LiquidStorage.getActivity().findViewById(R.id.status_panel_g1).setVisibility(View.VISIBLE);
    			    			LiquidStorage.getActivity().findViewById(R.id.status_panel_g2).setVisibility(View.VISIBLE);
    			    			
    			    			MiscFuncs.scalePanel(LiquidStorage.getActivity().findViewById(R.id.guest_right_panel));
    			    			// Only on Full HD is the guest panel's right margin set: 150 on
    			    			// extra Full HD, 40 otherwise.
    			    			if (LiquidStorage.isFullHD()){
    			    				ViewGroup.MarginLayoutParams gp = (ViewGroup.MarginLayoutParams)LiquidStorage.getActivity().findViewById(R.id.guest_right_panel).getLayoutParams();
    			    				if (LiquidStorage.isExtraFullHD()){
    			    					gp.rightMargin = 150;
    			    				} else {
    			    					gp.rightMargin = 40;
    			    				}
    			    			}

    							InitQuestPanel.getInstance().showOnlyFriendQuests();

    							// Screens taller than the threshold use the 800 bottom panel.
    							// Otherwise the 600 panel is used, and at a height of exactly 552
    							// its collection and artefact labels and values are hidden.
    							if (LiquidStorage.SCR_HEIGHT > LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS){
    								LiquidStorage.getActivity().findViewById(R.id.guest_right_bottom_panel_600).setVisibility(View.GONE);
    								LiquidStorage.getActivity().findViewById(R.id.guest_right_bottom_panel_800).setVisibility(View.VISIBLE);
        						} else {
        							LiquidStorage.getActivity().findViewById(R.id.guest_right_bottom_panel_800).setVisibility(View.GONE);
        							RelativeLayout l = (RelativeLayout)LiquidStorage.getActivity().findViewById(R.id.guest_right_bottom_panel_600);
        							l.setVisibility(View.VISIBLE);
        							if (LiquidStorage.SCR_HEIGHT == 552){
	        							((TextView)l.findViewById(R.id.collections_label)).setVisibility(View.GONE);
	        							((TextView)l.findViewById(R.id.artifacts_label)).setVisibility(View.GONE);
	        							((TextView)l.findViewById(R.id.collections_value)).setVisibility(View.GONE);
	        							((TextView)l.findViewById(R.id.artifacts_value)).setVisibility(View.GONE);
        							}
        						}
    							// These read from OtherUserStorage, so they must stay after its
    							// init above.
    							GameObjectManager.get().getMapObject().mc.setFriendText();
    							GameObjectManager.get().getMapObject().mc.setFriendValues();
    							
    							moveQuestPanelDown(true);
    							
    							LiquidStorage.getActivity().findViewById(R.id.help_icon_layout).setVisibility(View.VISIBLE);
    							// init helper button
    					    	icon_hand_txt = (TextView) LiquidStorage.getActivity().findViewById(R.id.help_icon_hand_txt);
    							MiscFuncs.scaleAll(LiquidStorage.getActivity().findViewById(R.id.help_icon_layout));
    					    	LiquidStorage.getActivity().findViewById(R.id.help_icon_layout).setOnClickListener(new View.OnClickListener() {

    								@Override
    								public void onClick(View v) {
    									// Remaining helps are the helpCount for the player's own
    									// reputation minus the help actions already made on this
    									// user; for example, 10 allowed and 3 done shows "7".
    									String hc = Integer.toString((ReputationData.ReputationStorage.get().getReputationData(UserStorage.getReputation())).helpCount - OtherUserStorage.getHelpActionCount());

    									MessageBox.showMessage(String.format(Lang.text("icon.actions"), hc), Lang.text("qinfownd_hint"),R.color.black);
    								}
    							});
    					    	
    							// The help count is reset only for friends on a new day. Both
    							// isNewDay checks must run before setTimeOfLastVisit below; once
    							// the time is updated, isNewDay turns false.
    							if (isNewDay() && isFriend){
    								OtherUserStorage.setHelpActionCount(0);
    							}
    							
    							icon_hand_txt.setText(Integer.toString((ReputationData.ReputationStorage.get().getReputationData(UserStorage.getReputation())).helpCount - OtherUserStorage.getHelpActionCount()));
    						}
    						//init other room user
    						
    						
    						GameObjectManager.get().getMapObject().getMapContainer().addRooms(GameObjectManager.get().getMapObject().mScene,true,isFriend);
    						// Friend walkers are loaded, the previous friend's monsters cleared
    						// and new ones generated and placed, and the player's own monsters
    						// hidden; goHome shows them again.
    						GameObjectManager.get().getMapObject().friendWalkerManager.loadFriendsOnFriendMap();
    						MonsterStorage.clearFriendMonsters();
    						MonsterStorage.updateMonsters(Monster.monster_generate(true, 0));
    						MonsterStorage.putMonstersOnMap(true);
    						MonsterStorage.hideMyMonsters();
    						//init arrows
    						initArrows();							
    						// A visit reward is given only while the reward count is below the
    						// player's reputation level; for example, level 3 with 2 rewards gives
    						// one more, and at 3 rewards none. The bonus window is queued through
    						// DialogManager, not shown at once.
    						if (isNewDay() && isFriend){
    							if (FriendStorage.rewardsForVisitCount() < UserStorage.getReputationLevel()){
    								FriendStorage.addRewardForVisit();
    								FirstFriendBonusWindow ffbw =  new FirstFriendBonusWindow(LiquidStorage.getCurrentActivity());
    								ffbw.setCanceledOnTouchOutside(true);
    								DialogManager.getInstance().showDialog(ffbw, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
    							}
    							OtherUserStorage.setTimeOfLastVisit(MiscFuncs.getSystemTime());
    						}
    						
    						
    						
    						// The go-home button appears and the imp is hidden; goHome adds the
    						// imp back to the map.
    						setGoHomeVisible(View.VISIBLE);
    						ImpManager.get().hide();
    					} else{
    						// For a non-OK status nothing on the map changes; only the server's
    						// error text is shown.
    						MessageBox.showMessage((String)response.get("textError"));
    					}
    				}
    				
    			});
    		}
    	});
    }
    
    private static final void moveQuestPanelDown(boolean isOtherPlayerMap){
		UntouchableScrollView questsScroll = (UntouchableScrollView)LiquidStorage.getCurrentActivity().findViewById(R.id.quests_list);
		RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams)questsScroll.getLayoutParams();
		if (isOtherPlayerMap){
			// The quest list is shifted down 25 only while on another player's map.
			lp.topMargin = 25;
				
		} else {
			lp.topMargin = 0;
		}
		// Setting the params again makes the layout apply the changed margin.
		questsScroll.setLayoutParams(lp);
    }
    
    //arrows
	public static boolean isNewDay(){
		// Divides both times by 86400 (60*60*24) and compares whole quotients, so a new day begins
		// when the quotient grows, not 24 hours after the last visit. For example, a last visit of
		// 86399 and a current time of 86400 give 0 and 1, so the result is true.
		long timeOfLastVisit = OtherUserStorage.getTimeOfLastVisit();
		long curTime = MiscFuncs.getSystemTime();
		return (curTime/(60*60*24)) > (timeOfLastVisit/(60*60*24));
	}
	
	/**
	 * Finds the visited user in the active friend list and takes the nearest entries before and
	 * after it, skipping the player's own entry. For example, with [A, me, B, C] and B visited,
	 * the previous friend is A and the next is C. If the visited user is not in the list, both ids
	 * stay 0 and both arrows are hidden.
	 */
	private static void initArrows(){
		// The arrow views are looked up once a map screen (initHome drops the last screen's) and kept
		// in static fields for later visits.
		if (arrow_left == null)
			arrow_left = (FrameLayout)LiquidStorage.getActivity().findViewById(R.id.arrow_left_go_to_friend);
		if (arrow_right == null)
			arrow_right = (FrameLayout)LiquidStorage.getActivity().findViewById(R.id.arrow_right_go_to_friend);
		MiscFuncs.scaleAll(arrow_left);
		MiscFuncs.scaleAll(arrow_right);
		// On Full HD only the left arrow gets a left margin of 50.
		if (LiquidStorage.isFullHD()){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)arrow_left.getLayoutParams();
			lp.leftMargin = 50;
		}
		// Reset first so ids from the last visit cannot survive when the visited user has no
		// neighbour.
		prevFriendId = 0;
		nextFriendId = 0;
		
		UserSocialInfoData prevFriend, nextFriend;
		prevFriend=nextFriend=null;
		int i;
		List<UserSocialInfoData> activeFriends = FriendStorage.getActiveFriends(); 
		for (i=0;i<activeFriends.size();i++){
			UserSocialInfoData usid = activeFriends.get(i);
			if (isMySocialInfo(usid)){
				continue;
			}
			// OtherUserStorage.id is the user loaded by the last successful goToFriend.
			if (usid.id == OtherUserStorage.id){
				int j = i - 1;
				while (j >= 0 && isMySocialInfo(activeFriends.get(j)))
					j--;
				if (j >= 0){
					prevFriend = activeFriends.get(j);
					prevFriendId = prevFriend.id;
				} 
				int k = i + 1;
				while (k < activeFriends.size() && isMySocialInfo(activeFriends.get(k)))
					k++;
				if (k < activeFriends.size()){
					nextFriend = activeFriends.get(k);
					nextFriendId = nextFriend.id;
				}
				break;
			}
		}
		// An id of 0 counts as "no friend", so this depends on real friend ids never being 0.
		if (prevFriendId != 0){
			arrow_left.setVisibility(View.VISIBLE);
			// The arrow shows the reputation level found from the friend's rating and the level
			// found from their experience.
			ReputationData rep = Reputation.reputation_by_val(prevFriend.rating);
			int level = LevelData.levelOnExp(prevFriend.exp);
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_left_friend_name)).setText(prevFriend.houseName);
			((ImageView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_left_friend_ava)).setImageResource(prevFriend.avatarResourceId());
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_left_friend_level)).setText(Integer.toString(level));
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_left_friend_replevel)).setText(Integer.toString(rep.id));
			
			// Walkers from the current friend map are removed before the next visit is requested.
			arrow_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameObjectManager.get().getMapObject().friendWalkerManager.removeFriendsOnFriendMap();
					goToFriend(prevFriendId, true);
				}
			});						
		} else {
			arrow_left.setVisibility(View.GONE);
		}
		if (nextFriendId != 0){
			arrow_right.setVisibility(View.VISIBLE);
			ReputationData rep = Reputation.reputation_by_val(nextFriend.rating);
			int level = LevelData.levelOnExp(nextFriend.exp);
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_right_friend_name)).setText(nextFriend.houseName);
			((ImageView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_right_friend_ava)).setImageResource(nextFriend.avatarResourceId());
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_right_friend_level)).setText(Integer.toString(level));
			((TextView)LiquidStorage.getCurrentActivity().findViewById(R.id.arrow_right_friend_replevel)).setText(Integer.toString(rep.id));
			
			arrow_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameObjectManager.get().getMapObject().friendWalkerManager.removeFriendsOnFriendMap();
				goToFriend(nextFriendId, true);
			}
			});				
		} else {
			arrow_right.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False when the player's own social info has not been set.
	 */
	private static boolean isMySocialInfo(UserSocialInfoData usid){
		return FriendStorage.mySocialInfo != null && usid.id == FriendStorage.mySocialInfo.id;
	}
	
   	private static TextView icon_hand_txt;
    
    /**
     * Uses the same formula as goToFriend; it needs icon_hand_txt to have been set by an earlier
     * friend visit.
     */
    public static void updateTextOnHand(){
    	icon_hand_txt.setText(Integer.toString((ReputationData.ReputationStorage.get().getReputationData(UserStorage.getReputation())).helpCount - OtherUserStorage.getHelpActionCount()));
    }
	
	/**
	 * cleanMapAndInf must run first so the visited user's room buttons are gone before addRooms
	 * below adds the player's own rooms.
	 */
	public static void goHome() {
		cleanMapAndInf();
		//hide hand button
		LiquidStorage.getActivity().findViewById(R.id.help_icon_layout).setVisibility(View.GONE);
        //show main panels and interface
        if (LiquidStorage.isFullHD()){
        	// Only one of the two menu panels is shown again, depending on Full HD; goToFriend hid
        	// both.
        	LiquidStorage.getActivity().findViewById(R.id.menu_panel_hd).setVisibility(View.VISIBLE);
        } else {
        	LiquidStorage.getActivity().findViewById(R.id.menu_panel).setVisibility(View.VISIBLE);
        }
    	LiquidStorage.getActivity().findViewById(R.id.miniaction_panel).setVisibility(View.VISIBLE);
    	LiquidStorage.getActivity().findViewById(R.id.amulet_panel).setVisibility(View.VISIBLE);
    	LiquidStorage.getActivity().findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
    	LiquidStorage.getActivity().findViewById(R.id.status_panel_1).setVisibility(View.VISIBLE);
    	LiquidStorage.getActivity().findViewById(R.id.status_panel_2).setVisibility(View.VISIBLE);
        //hide friend panels
    	LiquidStorage.getActivity().findViewById(R.id.guest_right_panel).setVisibility(View.GONE);
    	LiquidStorage.getActivity().findViewById(R.id.status_panel_g1).setVisibility(View.GONE);
    	LiquidStorage.getActivity().findViewById(R.id.status_panel_g2).setVisibility(View.GONE);
    	
    	// The other map's artefacts are cleared before the player's own controllers are shown
    	// again.
    	MapArtefactData.MapArtefactStorage.clearAllMapArtefactOnOtherMap();
		MapArtefactData.MapArtefactStorage.showAllMapArtefactControllers(true);   
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		moveQuestPanelDown(false);
		//init quests
		InitQuestPanel.getInstance().showAllUserQuests();
        
        setGoHomeVisible(View.GONE);
        
        // The arrows are null if no friend map has been opened since initHome.
        if (arrow_left != null)
        	arrow_left.setVisibility(View.GONE);
		if (arrow_right != null)
			arrow_right.setVisibility(View.GONE);
        
        // The stale friend response is dropped and the state goes back to ON_MAP.
        json = null;
        LiquidStorage.currentState = LiquidStorage.STATES.ON_MAP;
        GameObjectManager.get().getMapObject().status.setVisibleElevator(true);
        // Brings back the friend walkers and monsters that goToFriend moved away or hid.
        GameObjectManager.get().getMapObject().friendWalkerManager.loadOurFriendBack();
        MonsterStorage.showMyMonsters();
        GameObjectManager.get().getMapObject().getScene().setOnAreaTouchTraversalBackToFront();
        
        GameObjectManager.get().getMapObject().getMapContainer().addRooms(GameObjectManager.get().getMapObject().mScene,false,false);
    	
        InitQuestPanel.getInstance().showFinQuestsWindows();
        ImpManager.get().addImpToMap();
        
        //check for achievement
        AchievCommand.showNextAchievMapWithProgress();
	}
	
	/**
	 * Only non-cellar buttons are torn down: each lock clip is set to state 2, its touch area is
	 * removed at once, and its shape and effect clip are detached later through the scene's
	 * postRunnable. Their overlay clips are removed, and each stops listening for STATUS_EVENT.
	 * Cellar buttons are skipped but still dropped from the list below.
	 */
	private static void cleanMapAndInf() {
		for (final RoomButton rb: RoomButton.roomButtons){
			if(!rb.rd.isCellarRoom()){
				
				if(rb._lockClip != null)
					rb._lockClip.setState((byte) 2);
				
				//delete from clips
				GameObjectManager.get().getMapObject().mScene.unregisterTouchArea(rb.shape);					
				GameObjectManager.get().getMapObject().mScene.postRunnable(new Runnable(){
	
					@Override
					public void run() {
						GameObjectManager.get().getMapObject().getMapContainer().getLayerRooms().detachChild(rb.shape);
					}
					
				});
	            if (rb._fenomenClip != null){
	                if (rb._fenomenClip._mainClip != null){
	                    GameObjectManager.get().getMapObject().mScene.postRunnable(new Runnable(){
	                        @Override
	                        public void run() {
	                            rb._fenomenClip._mainClip.detachSelf();
	                        }
	                    });
	                }
	            }
	            if (rb.mModeClip != null){
	                rb.mModeClip.remove();
	                rb.mModeClip = null;    
	            }
	            if (rb.helpClip != null){
	                rb.helpClip.remove();
	                rb.helpClip = null;    
	            }
                if (rb.needArtikulClip != null){
                    rb.needArtikulClip.remove();
                    rb.needArtikulClip = null;    
                }
                // Without this, a removed button would still get status events.
                GameEvents.removeListener(GameEvents.Events.STATUS_EVENT, rb);
			}
		}
		// A fresh list replaces the old one, so any code still holding the old list sees it empty.
		RoomButton.roomButtons.clear();
		RoomButton.roomButtons = null;
		RoomButton.roomButtons = new ArrayList<RoomButton>();
		
	}

	
	/**
	 * Pushes are blocked until backFromTheRoom. The map is hidden and the room object built in
	 * onStartAnimate, when the bubble transition starts, not when this method is called. The
	 * tutorial step listener is added only while a tutorial runs.
	 */
	public static void goIntoTheRoom (final int roomId){
		setNotifAndPushesAllowed(false);
		LiquidStorage.getMapActivity().longBubble = false;
		LiquidStorage.getMapActivity().bubbleWidget.start(new BubbleWidget.IAnimateCallback() {		
            @Override
            public void onStartAnimate() {
                GameObjectManager.get().getMapObject().hide();
                GameObjectManager.get().setRoomGameObj(new RoomGameObject(roomId));
                GameObjectManager.get().initRoomObject();
                LiquidStorage.currentState = LiquidStorage.STATES.ON_ROOM;
                // add listener
                if(TutorialManager.getInstance().inTutorial()){
                	GameEvents.addListener(GameEvents.Events.TUTORIAL_NEXT_STEP_ROOM, LiquidStorage.getActivity());
                }
            }
            @Override
            public void onFinishAnimate() {        
            }
        });	
	}
	
	/**
	 * Returns at once when no room is open; then pushes are not allowed again here. The three try
	 * blocks are separate, so a failure in one stage is printed and the later stages still run.
	 */
	public static void backFromTheRoom(){
	    try {
    		if (GameObjectManager.get().getRoomGameObj() == null){
    			return;
    		}
    		// Zoom and centre are reset before the room is released, and the room reference is
    		// cleared so a second call returns early.
    		GameObjectManager.get().getCamera().setZoomFactor(1.F);
    		GameObjectManager.get().getRoomGameObj().pinchZoomManager.setCenterSmooth();
    		GameObjectManager.get().getRoomGameObj().release(); //free all data
    		GameObjectManager.get().setRoomGameObj(null);
       } catch (Exception ex){
           ex.printStackTrace();
       }
       try {
           // Only the map recorded in stateBeforeRoom is reset; any other state resets none.
           if (LiquidStorage.stateBeforeRoom == LiquidStorage.STATES.ON_MAP){
               GameObjectManager.get().getMapObject().reset();
           } else if (LiquidStorage.stateBeforeRoom == LiquidStorage.STATES.ON_OUTDOOR_MAP){
        	   GameObjectManager.get().getOutdoorGameObject().reset();
           } else if (LiquidStorage.stateBeforeRoom == LiquidStorage.STATES.ON_CELLAR_MAP){
        	   GameObjectManager.get().getCellarGameObject().reset();
           }
    	   // The flag is cleared before the update, so the artefact update runs once for each
    	   // request.
    	   if (GameObjectManager.get().needUpdateMapArtefacts){
    		   GameObjectManager.get().needUpdateMapArtefacts = false;
    		   MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
    	   }
	    } catch (Exception ex){
           ex.printStackTrace();
	    }

		try {
			UserStorage.getLevelManager().updateEnlight();
			// The activity's onResume is called directly to refresh it after leaving the room.
			LiquidStorage.getActivity().onResume();				
		} catch (Exception ex){
			ex.printStackTrace();
		}
		setNotifAndPushesAllowed(true);
	}
	
	/**
	 * Does nothing when the GiCenter integration is disabled or has no view; any exception is
	 * printed and ignored.
	 */
	public static void setNotifAndPushesAllowed(boolean isAllowed){
	    try {
    		if (GiCenterManager.isEnable()){
    			if (GiCenterManager.getInstance().getFzView() != null){
    				GiCenterManager.getInstance().getFzView().getController().setPushesAllowed(isAllowed);
    			}
    		}	    
	    } catch (Exception ex){
	        ex.printStackTrace();
	    }
	}
}
