/*
 * Shows a dialog of boss-wall posts with two tabs, a wall tab (friends and all players) and a
 * fights tab (my fights, my invites, black list), each with its own filter buttons and selection
 * markers. Clicking a filter sets currentFilter and calls updatePosts, which asks the BossWallPost
 * singleton to load the matching posts. The list adapter comes from the controller passed to the
 * constructor and must be bound there before onCreate sets it on the list. During the boss-wall
 * tutorial, loading is bypassed: TUTORIAL_ACTION events drive onTutorialAction, which fills the
 * adapter with fixed cells step by step.
 */
package com.elravo.mmandroid.bosswall;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.utils.MiscFuncs;

/**
 * Registers itself for TUTORIAL_ACTION events in the constructor and in onStart, and removes that
 * listener in onStop.
 */
public class BossWallWindow extends BaseWindow implements IGameEvent {
    private ListView postList;
    private BossWallPost.PostAdapter adapter;

	private Button close;
	private Button refresh;
	private Button friends;
	private Button all_players;
	private Button fights;
	private Button invites;
	private Button blackList;
	private ImageView marker_left_tab1;
	private ImageView marker_right_tab1;
	private ImageView marker_left_tab2;
	private ImageView marker_middle_tab2;
	private ImageView marker_right_tab2;
	// 0 all players, 1 friends, 2 my invites, 3 my fights, 4 black list
	private int currentFilter = 1;

	/**
	 * view_type holds one of these two values and decides which tab's button row and marker row
	 * are visible.
	 */
	private static int VIEW_WALL = 0;
	private static int VIEW_FIGHTS = 1;
	
	private LinearLayout buttons_tab1;
	private LinearLayout markers_tab1;
	private LinearLayout buttons_tab2;
	private LinearLayout markers_tab2;
	
	/**
	 * Starts as VIEW_WALL, so on the first onCreate initWallTabs takes the wall branch.
	 */
	private int view_type = VIEW_WALL;

	private TextView wallTabInactive;
	private TextView wallTabActive;
	private TextView fightsTabInactive;
	private TextView fightsTabActive;

	public BossWallWindow(Context context, BossWallPost controller) {
		// Screens taller than 700 get the full layout; the same threshold picks the background
		// image below.
		super(context, LiquidStorage.SCR_HEIGHT>700 ? R.layout.boss_wall_window : R.layout.boss_wall_window_small, false);

	
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.wall_window_bkg), "gfx/drawable_resources/" + (LiquidStorage.SCR_HEIGHT>700?"boss_wall_bkg.jpg":"boss_wall_bkg_small.jpg"));
		MiscFuncs.scaleAll(view);
		// onCreate sets this adapter on the list, so it must be taken here. Linking the adapter
		// back to this window lets it reach the window.
		adapter = controller.postAdapter;
		adapter.setBossWallWindow(this);
		
		// Only the boss-wall tutorial subscribes here and shows its first step at construction
		// time.
		if (TutorialManager.getInstance().inTutorial()) {
			if (TutorialManager.isBossWallTutorial()) {
				onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
				onTutorialStepVisible();
				GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
			}
		}
		
        setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		close = (Button)findViewById(R.id.close_button);
		refresh = (Button)findViewById(R.id.refresh_button);
		friends = (Button)findViewById(R.id.my_friends_button);
		all_players = (Button)findViewById(R.id.all_players_button);
		fights = (Button)findViewById(R.id.my_fights_button);
		invites = (Button)findViewById(R.id.my_invites_button);
		blackList = (Button)findViewById(R.id.black_list_button);
		
		postList = (ListView)findViewById(R.id.friendbattle_list);
		marker_left_tab1 = (ImageView)findViewById(R.id.my_friends_open);
		marker_right_tab1 = (ImageView)findViewById(R.id.all_players_opened);
		marker_left_tab2 = (ImageView)findViewById(R.id.my_fights_open);
		marker_middle_tab2 = (ImageView)findViewById(R.id.my_invites_opened);
		marker_right_tab2 = (ImageView)findViewById(R.id.black_list_opened);
		
		buttons_tab1 = (LinearLayout)findViewById(R.id.control_wall);
		markers_tab1 = (LinearLayout)findViewById(R.id.marker_control_wall);
		buttons_tab2 = (LinearLayout)findViewById(R.id.control_fights);
		markers_tab2 = (LinearLayout)findViewById(R.id.marker_control_fights);
		
        // Every button routes to this window's onClick, which tells them apart by view id.
        close.setOnClickListener(this);
        refresh.setOnClickListener(this);
        friends.setOnClickListener(this);
        all_players.setOnClickListener(this);
        fights.setOnClickListener(this);
        invites.setOnClickListener(this);
        blackList.setOnClickListener(this);
        
		close.setText(Lang.text("close_word"));
		refresh.setText(Lang.text("bosswall.btn.renew"));
		friends.setText(Lang.text("bosswall.btn.friends"));
		all_players.setText(Lang.text("top100.switch.lbl.all.players"));
		fights.setText(Lang.text("bosswall.tab.myfights"));
		invites.setText(Lang.text("bosswall.btn.myinvites"));
		blackList.setText(Lang.text("bosswall.btn.black"));
		
		postList.setAdapter(adapter);
		postList.setDividerHeight(8);
		// Only these four buttons get the medium condensed typeface; fights, invites and black
		// list keep the layout's font.
		close.setTypeface(MapActivity.fgMediumCond);
		refresh.setTypeface(MapActivity.fgMediumCond);
		friends.setTypeface(MapActivity.fgMediumCond);
		all_players.setTypeface(MapActivity.fgMediumCond);
		
		initWallTabs();
		
		setXHDPI();
		
		// Matches the initial currentFilter of 1 (friends). No load happens here; outside the
		// tutorial, onStart calls updatePosts.
		marker_left_tab1.setVisibility(View.VISIBLE);
		marker_right_tab1.setVisibility(View.INVISIBLE);
		currentFilter = 1; 
	}
	
	/**
	 * Looks up the four tab labels, one active and one inactive label per tab. In the wall view it
	 * sets their fonts, texts and click handlers, then shows the wall controls.
	 */
	private void initWallTabs() {
		wallTabInactive = (TextView)findViewById(R.id.bosswall_tab_inactive);
		wallTabActive = (TextView)findViewById(R.id.bosswall_tab_active);
		
		fightsTabInactive = (TextView)findViewById(R.id.mybattles_tab_inactive);
		fightsTabActive = (TextView)findViewById(R.id.mybattles_tab_active);
		
		if (view_type == VIEW_WALL) {
    		wallTabInactive.setTypeface(MapActivity.fgDemiCond);
    		wallTabActive.setTypeface(MapActivity.fgDemiCond);
    		fightsTabInactive.setTypeface(MapActivity.fgDemiCond);
    		fightsTabActive.setTypeface(MapActivity.fgDemiCond);
    		
    		wallTabInactive.setText(Lang.text("soc_wall_title"));
    		wallTabActive.setText(Lang.text("soc_wall_title"));
    		
    		fightsTabInactive.setText(Lang.text("bosswall.tab.myfights"));
    		fightsTabActive.setText(Lang.text("bosswall.tab.myfights"));
    		
            wallTabInactive.setOnClickListener(this);
            wallTabActive.setOnClickListener(this);
            
            fightsTabInactive.setOnClickListener(this);
            fightsTabActive.setOnClickListener(this);
		
    		buttons_tab1.setVisibility(View.VISIBLE);
    		markers_tab1.setVisibility(View.VISIBLE);
    		
    		buttons_tab2.setVisibility(View.GONE);
    		markers_tab2.setVisibility(View.GONE);
    		
    		initTabWall();
		} else {
			wallTabInactive.setVisibility(View.GONE);
    		wallTabActive.setVisibility(View.GONE);
    		
    		fightsTabInactive.setVisibility(View.GONE);
    		fightsTabActive.setVisibility(View.GONE);
		}
    }
    
	
	/**
	 * After swapping visibility, this simulates a click on the first filter of the new tab. The
	 * wall tab selects all players (filter 0), not friends, and the fights tab selects my fights
	 * (filter 3).
	 */
	private void changeWallTabs() {
        if (view_type == VIEW_WALL) {
    		initTabWall();
    		onClick(all_players);
        } else if (view_type == VIEW_FIGHTS) {
    		initTabFights();
    		onClick(fights);
        }
    }
    
    /**
     * Shows the active wall label and the inactive fights label, so only the fights label remains
     * clickable to switch tabs.
     */
    private void initTabWall() { 
		wallTabInactive.setVisibility(View.INVISIBLE);
		wallTabActive.setVisibility(View.VISIBLE);
		
		fightsTabInactive.setVisibility(View.VISIBLE);
		fightsTabActive.setVisibility(View.INVISIBLE);
		
		buttons_tab1.setVisibility(View.VISIBLE);
		markers_tab1.setVisibility(View.VISIBLE);
		
		buttons_tab2.setVisibility(View.GONE);
		markers_tab2.setVisibility(View.GONE);
	} 
    
	/**
	 * Mirror of initTabWall. Only the inactive wall label stays visible for switching back.
	 */
	private void initTabFights() { 
		wallTabInactive.setVisibility(View.VISIBLE);
		wallTabActive.setVisibility(View.INVISIBLE);
		
		fightsTabInactive.setVisibility(View.INVISIBLE);
		fightsTabActive.setVisibility(View.VISIBLE);
		
		buttons_tab1.setVisibility(View.GONE);
		markers_tab1.setVisibility(View.GONE); 
		
		buttons_tab2.setVisibility(View.VISIBLE);
		markers_tab2.setVisibility(View.VISIBLE);
	} 

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
			// Only inactive labels have cases, so clicking the already active tab falls to default
			// and does nothing.
			case R.id.bosswall_tab_inactive: {
				view_type = VIEW_WALL;
				changeWallTabs();
				break;
			}
			case R.id.mybattles_tab_inactive: {
				view_type = VIEW_FIGHTS;
				changeWallTabs();
				break;
			}
			// Each filter case moves the marker of its own tab row, stores the filter code from
			// the field comment above, and reloads.
			case R.id.my_friends_button: {
				marker_left_tab1.setVisibility(View.VISIBLE);
				marker_right_tab1.setVisibility(View.INVISIBLE);
				currentFilter = 1;
				updatePosts();
				break;
			}
			case R.id.all_players_button: {
				marker_left_tab1.setVisibility(View.INVISIBLE);
				marker_right_tab1.setVisibility(View.VISIBLE);
				currentFilter = 0;
				updatePosts();
				break;
			}
			case R.id.my_fights_button: {
				marker_left_tab2.setVisibility(View.VISIBLE);
				marker_middle_tab2.setVisibility(View.INVISIBLE);
				marker_right_tab2.setVisibility(View.INVISIBLE);
				currentFilter = 3;
				updatePosts();
				break;
			}
			case R.id.my_invites_button: {
				marker_left_tab2.setVisibility(View.INVISIBLE);
				marker_middle_tab2.setVisibility(View.VISIBLE);
				marker_right_tab2.setVisibility(View.INVISIBLE);
				currentFilter = 2;
				updatePosts();
				break;
			}
			case R.id.black_list_button: {
				marker_left_tab2.setVisibility(View.INVISIBLE);
				marker_middle_tab2.setVisibility(View.INVISIBLE);
				marker_right_tab2.setVisibility(View.VISIBLE);
				currentFilter = 4;
				updatePosts();
				break;
			}
			case R.id.close_button: {
	    		cancel();
	    		break;
			}
			case R.id.refresh_button: {
				updatePosts();
				break;
			}
			default: {
				break;
			}
        }
    }
    
    /**
     * In the tutorial, only filter 3 has an effect: the list is replaced by a single fixed cell of
     * type 3 and redrawn. Other filters, including refresh, leave the list untouched. Outside the
     * tutorial, filter 4 loads the black list and any other value is passed as the filter to
     * loadWallPosts.
     */
    public void updatePosts() {
    	if (TutorialManager.getInstance().inTutorial()) {
    		if (currentFilter == 3) {
        		adapter.clear();
    			adapter.add(new BossWallCellData(3));
    			refresh();
    		}
    	} else {
	    	if (currentFilter == 4)
	    		BossWallPost.get().loadWallBlackList();
	    	else
	    		BossWallPost.get().loadWallPosts(currentFilter);
    	}
    }
    
	/**
	 * Work is posted to the window's handler and runs later on that handler's thread. The null
	 * check skips the redraw if onCreate has not yet looked up the list.
	 */
	public void refresh() {
		handler.post(new Runnable() {
			@Override
			public void run() {
		        if (postList!=null) {
		        	adapter.notifyDataSetChanged();
		        	postList.invalidateViews();
		        }
			}
		});
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType==GameEvents.Events.TUTORIAL_ACTION) {
			onTutorialAction();
		}
	}
	
	@Override
	public void onTutorialAction() {
		if (TutorialManager.getInstance().inTutorial()) {
			if (TutorialManager.isBossWallTutorial()) {
				Log.d("tutor|onTutorialAction", "stepId="+TutorialManager.getInstance().getStepNumber());
				if (TutorialManager.getInstance().getStepNumber()==5) {
					if (adapter.getCount()>2)
						adapter.getItem(2).premium = 1;
					else
						adapter.getItem(1).premium = 1;
					BossWallPost.get().sortPosts();
					refresh();
					onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
					onTutorialStepVisible();
				} else if (TutorialManager.getInstance().getStepNumber()==8) {
					// Passing the fights label reuses the tab switch, which then clicks my fights;
					// in the tutorial that shows the fixed type 3 cell.
					onClick(findViewById(R.id.mybattles_tab_inactive));
					onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
					onTutorialStepVisible();
				} else if (TutorialManager.getInstance().getStepNumber()==11) {
					// Step 11 swaps the list to a single type 4 cell; step 12 empties it.
					adapter.clear();
	    			adapter.add(new BossWallCellData(4));
	    			refresh();
					onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
					onTutorialStepVisible();
				} else if (TutorialManager.getInstance().getStepNumber()==12) {
					adapter.clear();
					refresh();
					onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
					onTutorialStepVisible();
				} else {
					onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
					onTutorialStepVisible();
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (TutorialManager.getInstance().inTutorial()) {
			if (TutorialManager.isBossWallTutorial()) {
				GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, BossWallWindow.this);
					Log.d("tutor|initBossWallTutorial", "TRY_TO_VISIBLE_TUTORIAL");
					GameEvents.dispatchEvent(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL);
					onTutorialStepVisible();
				}
			}, 50);
		} else {
			updatePosts();
			BossWallPost.get().bossWallOpened = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag and the listener here pairs with onStart and the constructor, so a
		// stopped window no longer reacts to tutorial events.
		BossWallPost.get().bossWallOpened = false;
		GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
	}
	
	/**
	 * Only in the tutorial, the content view is shifted to center a 480-unit-wide area. Example:
	 * SCR_WIDTH 1280 and SCALE 2 give (640 - 480) / 2 = 80 as the left margin. The cast requires
	 * the content's layout params to be FrameLayout.LayoutParams, or it throws ClassCastException.
	 */
	void setXHDPI() {
		if (TutorialManager.getInstance().inTutorial()) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)findViewById(R.id.content).getLayoutParams();
			params.leftMargin = (int)((LiquidStorage.SCR_WIDTH/LiquidStorage.SCALE-480)/2.0f);
			
			findViewById(R.id.content).setLayoutParams(params);
		}
	}
	
	/**
	 * Callback type with a single method to signal that loading has finished.
	 */
	public interface OnLoadListener {
		public void onLoadComplete();
	}
}
