/*
 * Runs the boss-battle wall as one shared instance. It checks that the player has social
 * registration, builds a PostAdapter and a BossWallWindow, and fills the adapter from network
 * replies. Each loader sends a request through NetworkProtocol and hides the request dialog in its
 * callback. It then turns the JSON reply into BossWallCellData rows, clears the adapter, adds the
 * rows, sorts them and calls dialog.refresh(). The adapter and window are created in
 * showWallCallback, so the loaders and sortPosts expect that call to have run first, while the
 * invite actions report through a NetActionCallback and leave the list alone.
 */
package com.elravo.mmandroid.bosswall;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.wall.NetActionCallback;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BossWallPost {

	private static final String TAG = BossWallPost.class.getSimpleName(); 
	private static BossWallPost instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BossWallPost get() {
		if (instance == null)
			instance = new BossWallPost();
		return instance;
	}

	private BossWallWindow dialog;
	PostAdapter postAdapter;
	/**
	 * Ids captured when the wall opens: posterUid is the current user, and wallOwnerUid is the
	 * viewed player's id when another player is shown, otherwise the current user.
	 */
	int posterUid, wallOwnerUid;
	
	public boolean bossWallOpened = false;
	public int clubSelectedBossId = -1;
	
	private BossWallPost() {
	}



	/**
	 * Missing social info, or an id of 0, counts as unregistered. In that case the register dialog
	 * opens in mode 1, and its listener opens the wall once social info exists after the names
	 * change.
	 */
	public void showWallWindow() {
		UserSocialInfoData info = UserStorage.getSocialInfo();

		if (info != null && info.id != 0) {
			showWallCallback();
		} else {
			
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("mode", 1);
			options.put("listener", new RegisterDialog.OnNamesChangeListener() {
				public void onNamesChanged() {
					if (UserStorage.getSocialInfo() != null) {
						showWallCallback();
					}
				}
			});
			
        	DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}

	
	private void showWallCallback() {
		// A fresh adapter is built on every opening, so rows from an earlier opening are not
		// carried over.
		posterUid = UserStorage.getSocialInfo().id;
		wallOwnerUid = LiquidStorage.isOtherPlayer() ? OtherUserStorage.id : UserStorage.getSocialInfo().id;

		Context context = LiquidStorage.getActivity();
		postAdapter = new PostAdapter(context);
		postAdapter.setWallOwnerUid(wallOwnerUid);
		postAdapter.setPosterUid(posterUid);

		dialog = new BossWallWindow(context, this);

		DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());


		// Runs after dialog is assigned because loadTutorialWallPosts ends with dialog.refresh().
		if (TutorialManager.getInstance().inTutorial()) {
			loadTutorialWallPosts();
		}
	}

	

	public void createBossInvite(final int bossBattleId, final NetActionCallback listener) {

		
		NetworkProtocol.bossWallCreateInvite(bossBattleId,   new IHTTPCallback() {
			public void httpCallback(HashMap<String, Object> callbackParams) {
				RequestManager.RequestManagerImpl.get().hideDialog();

				// The error text "invite_alredy_send" is handled as success, so the listener still
				// runs. Any other error shows its text in a message box and does not call the
				// listener.
				if (callbackParams.get("status").equals("error")) {
					Log.w(TAG, "Bad response status: " + callbackParams.toString());
					String textError = (String) callbackParams.get("textError");
					if (textError != null && textError.equals("invite_alredy_send")) {
						listener.onSuccess();
					} else {
						MessageBox.showMessage((String) callbackParams.get("textError"));
					}
				} else {
					
					listener.onSuccess();
				}

			}
		});
	}

	
	
	
	
	/**
	 * Fills the wall with fixed tutorial cells built from ids 1, 2 and 3. Cell 2 is added only
	 * when the screen height exceeds 600, so shorter screens show two cells.
	 */
	private void loadTutorialWallPosts() {
		postAdapter.clear();

		postAdapter.add(new BossWallCellData(1));
		if (LiquidStorage.SCR_HEIGHT > 600)
			postAdapter.add(new BossWallCellData(2));
		postAdapter.add(new BossWallCellData(3));

		sortPosts();
		
		dialog.refresh();
	}
	
	
	/**
	 * Collects the ids of crypt bosses that are available, and a club boss also adds its id plus
	 * one. For example, an available club boss with id 10 yields [10,11]. Any exception during the
	 * scan stops it and returns the ids collected so far.
	 */
	public String getBossesListJSON() {
		JSONArray data = new JSONArray();

		try {
			Collection<MapArtefactData> bosses = MapArtefactData.MapArtefactStorage.get().all();
			for (MapArtefactData boss : bosses) {
				if (boss.isCrypt() && boss.isAvailable()) {
					data.put(boss.bossId);
					if (boss.isClub()) {
						data.put((boss.bossId + 1));
					}
				}
			}
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return data.toString();
	}

	
	
	public void loadWallPosts(int listType) {
		
		// List type 3 is served by the bosses endpoint instead of the wall list. Other types send
		// the boss id list from getBossesListJSON.
		if (listType == 3) {
			loadWallAllBosses();
		}
		else {
			
			   NetworkProtocol.bossWallList( listType, getBossesListJSON(),  new IHTTPCallback() {
					public void httpCallback(HashMap<String, Object> callbackParams) {
						RequestManager.RequestManagerImpl.get().hideDialog();

						// A status other than "error", "no data" or "OK" leaves the list as it
						// was.
						if (callbackParams.get("status").equals("error")) {
							Log.w(TAG, "Bad response status: " + callbackParams.toString());
							MessageBox.showMessage((String) callbackParams.get("textError"));
						} else if (callbackParams.get("status").equals("no data")) {
							Log.w(TAG, "STATUS_NO_DATA");
							
							// clear list
							postAdapter.clear();
							dialog.refresh();
						} else if (callbackParams.get("status").equals("OK")) {
							List<BossWallCellData> tempPosts = new LinkedList<BossWallCellData>();

							try {
								JSONArray resp = (JSONArray) callbackParams.get("response");

								for (int i = 0; i < resp.length(); i++) {
									JSONObject obj = resp.getJSONObject(i);
									BossWallCellData post = new BossWallCellData();

									post.myPost = obj.getInt("isLeader") == 1;
									post.messageId = obj.getInt("id");
									post.name = obj.getString("user_name");
									post.avatarId = obj.getInt("avatar_id");
									post.bossBattleId  = obj.getInt("boss_id");
									post.tbossId = obj.getInt("tboss_id");
									post.userCount = obj.getInt("join_users");
									post.damageDealt = obj.getInt("damageDealt");
									post.ttl = obj.getInt("ttl");
									
									// Rows whose ttl is zero or negative are dropped.
									if(post.ttl > 0)
									{
										tempPosts.add(post);
									}
								}

								// The adapter is cleared only after every row has parsed, so a
								// parse exception keeps the previous rows on screen.
								postAdapter.clear();
								postAdapter.addAll(tempPosts);
								sortPosts();
								dialog.refresh();
							} catch (Exception ex) {
								Log.e(TAG, "Error in response: " + ex.getMessage());
								ex.printStackTrace();
							}

						}
					}
			     });
			
		} 
		
	}
	
	
	public void loadWallBlackList() {
		
		   NetworkProtocol.blackList( new IHTTPCallback() {
				public void httpCallback(HashMap<String, Object> callbackParams) {
					RequestManager.RequestManagerImpl.get().hideDialog();

					if (callbackParams.get("status").equals("error")) {
						Log.w(TAG, "Bad response status: " + callbackParams.toString());
						MessageBox.showMessage((String) callbackParams.get("textError"));
					} else if (callbackParams.get("status").equals("no data")) {
						Log.w(TAG, "STATUS_NO_DATA");
						
						// clear list
						postAdapter.clear();
						dialog.refresh();
					} else if (callbackParams.get("status").equals("OK")) {
						List<BossWallCellData> tempPosts = new LinkedList<BossWallCellData>();

						try {
							JSONArray resp = ((JSONObject)callbackParams.get("response")).getJSONArray("blackList");

							for (int i = 0; i < resp.length(); i++) {
								JSONObject obj = resp.getJSONObject(i);
								BossWallCellData post = new BossWallCellData();

								// Black list rows keep the user's uid in messageId, so getItemId
								// returns that uid for them.
								post.blackListRecord =  true;
								post.messageId = obj.getInt("uid");
								post.name = obj.getString("userNick");
								
								tempPosts.add(post);
							}

							postAdapter.clear();
							postAdapter.addAll(tempPosts);
							sortPosts();
							dialog.refresh();
						} catch (Exception ex) {
							Log.e(TAG, "Error in response: " + ex.getMessage());
							ex.printStackTrace();
						}

					}
				}
		     });
		
		
	}
	
	
	public void loadWallAllBosses() {
		  
		   NetworkProtocol.bosses(new IHTTPCallback() {
				public void httpCallback(HashMap<String, Object> callbackParams) {
					RequestManager.RequestManagerImpl.get().hideDialog();

					if (callbackParams.get("status").equals("error")) {
						Log.w(TAG, "Bad response status: " + callbackParams.toString());
						MessageBox.showMessage((String) callbackParams.get("textError"));
					} else if (callbackParams.get("status").equals("no data")) {
						Log.w(TAG, "STATUS_NO_DATA");
						
						// clear list
						postAdapter.clear();
						dialog.refresh();
					} else if (callbackParams.get("status").equals("OK")) {
						List<BossWallCellData> tempPosts = new LinkedList<BossWallCellData>();

						try {
							JSONObject resp = (JSONObject) callbackParams.get("response");
							
							JSONArray bosses = resp.getJSONArray("bosses");
							
							for (int i = 0; i < bosses.length(); i++) {
								JSONObject obj  = bosses.getJSONObject(i);
								
								
								int status = obj.getInt("status");
								// Only battles in create or reward status become rows, and each is
								// marked as myBattle.
								if(status == UserBossData.BOSS_STATUS_CREATE || status == UserBossData.BOSS_STATUS_REWARD)
								{
									BossWallCellData post = new BossWallCellData();

									post.myBattle = true;
									post.bossBattleId = obj.getInt("id");
									post.tbossId = obj.getInt("tboss_id");
									post.userCount = 1;
									// userCount starts at 1. It takes the length of a top-level
									// "users" array in the response when one exists, otherwise the
									// length of the boss's own "users" array, and stays 1 if
									// neither is present.
									try {
								    	JSONArray users = resp.getJSONArray("users");
								    	post.userCount = users.length();
									 } catch(Exception ex2) {
										 try {
											 JSONArray users = obj.getJSONArray("users");
											 post.userCount = users.length();
										 } catch(Exception ex3) {
										 }
									 }
									
									int hp = obj.getInt("hp");
									int maxHP;
									
									// When max_hp is absent, the maximum comes from the boss
									// template looked up by tboss_id. Damage is the maximum minus
									// the current hp, so 1000 max and 250 hp give 750.
									if(obj.has("max_hp")) {
										maxHP = obj.getInt("max_hp");
									}
									else
									{
										BossData bossData = BossData.BossStorage.get().getData(post.tbossId);
										maxHP = bossData.hp;
									}
									post.damageDealt = maxHP - hp;
									post.ttl = obj.getInt("ttl");
									
									if(post.ttl > 0)
									{
										tempPosts.add(post);
									}
									
								}
							 }
							
							postAdapter.clear();
							postAdapter.addAll(tempPosts);
							sortPosts();
							dialog.refresh();

						} catch(Exception ex) {
							Log.e(TAG, "Error in response: " + ex.getMessage());
							ex.printStackTrace();
						}

					}
				}
		     });
		  
	}

	public void makeInvitePremium(final int messageId, final NetActionCallback listener) {
		
		
		NetworkProtocol.bossWallMakeInvitePremium( messageId,  new IHTTPCallback() {
			public void httpCallback(HashMap<String, Object> callbackParams) {
				RequestManager.RequestManagerImpl.get().hideDialog();

				// Errors show the server text and skip the listener; any other status counts as
				// success.
				if (callbackParams.get("status").equals("error")) {
					Log.w(TAG, "Bad response status: " + callbackParams.toString());
					MessageBox.showMessage((String) callbackParams.get("textError"));
				} else {
					listener.onSuccess();
				}

			}
		});
	}

	public void sortPosts() {
		//Сортировка постов тут проходит только для туториального окна
		if (TutorialManager.getInstance().inTutorial()) {
			// Higher premium values come first, and equal premium falls back to higher ttl first.
			// For example, ttl 50 sorts before ttl 30, because rhs.ttl - lhs.ttl is positive when
			// the right-hand post has more time left.
			postAdapter.sort(new Comparator<BossWallCellData>() {
				@Override
				public int compare(BossWallCellData lhs, BossWallCellData rhs) {
					if (lhs.premium == rhs.premium)//если посты ренты одинаковые,то сортируем по времени
					{
						return rhs.ttl - lhs.ttl;
					}
					return rhs.premium - lhs.premium;
				}
			});
		}

	}



	/**
	 * Adapter that holds BossWallCellData items and shows them as BossWallCell views, which
	 * receive the owner and poster ids.
	 */
	public class PostAdapter extends ArrayAdapter<BossWallCellData> {
		private BossWallWindow bossWallWindow;


		public void setBossWallWindow(BossWallWindow bossWallWindow) {
			this.bossWallWindow = bossWallWindow;
		}

		private int wallOwnerUid;
		private int posterUid;

		public void setWallOwnerUid(int wallOwnerUid) {
			this.wallOwnerUid = wallOwnerUid;
		}

		public void setPosterUid(int posterUid) {
			this.posterUid = posterUid;
		}

		public PostAdapter(Context context) {
			super(context, 1); // resource doesnt matter since it's used custom view
			// With notify-on-change off, add, clear, addAll and sort do not refresh the list.
			// Views update only on an explicit notifyDataSetChanged.
			setNotifyOnChange(false);
		}

		@Override
		public long getItemId(int position) {
			// Returns messageId widened to long, so each row's id is its message id, or the user
			// uid for black list rows.
			return getItem(position).messageId;
		}

		@Override
		public void addAll(Collection<? extends BossWallCellData> collection) {
			// ArrayAdapter.addAll exists only from Honeycomb on, so older platforms add the items
			// one at a time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for(BossWallCellData cellData : collection) {
					add(cellData);
				}
			} else {
				super.addAll(collection);
			}
		}

		@Override
		public void addAll(BossWallCellData... items) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for(BossWallCellData cellData : items) {
					add(cellData);
				}
			} else {
				super.addAll(items);
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// ArrayAdapter.notifyDataSetChanged turns notify-on-change back on, so it is switched
			// off again to keep later edits batched.
			setNotifyOnChange(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BossWallCell postView;

			// The owner and poster ids are passed only when a new cell is built, and each new cell
			// gets a fixed 407 by 172 pixel size. Recycled views are reused as they are and only
			// receive new data and the window.
			if (convertView == null) {
				postView = new BossWallCell(getContext(), wallOwnerUid, posterUid);
				// Setup the LayoutParams
				postView.setLayoutParams(new AbsListView.LayoutParams(407, 172));
			} else {
				// get the view
				postView = (BossWallCell) convertView;
			}

			BossWallCellData messageData = null;
			// Errors from getItem are swallowed, which leaves messageData null so the cell keeps
			// its previous data. The window is set either way and stays null until
			// setBossWallWindow has been called.
			try {
				messageData = getItem(position);
			} catch(Exception ex) {
			}
			if (messageData != null)
				postView.setData(messageData);
			postView.setWindow(bossWallWindow);

			return postView;
		}

	}
}
