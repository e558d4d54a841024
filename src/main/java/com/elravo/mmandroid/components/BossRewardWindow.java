/*
 * Shows the reward screen after a boss fight. The constructor reads optional entries from the data
 * map ("boss", "smallVer", "userBoss", "mapArtData") and counts the kill toward BOSS_KILL quests.
 * It then looks up the widgets and fills them, showing HP as 0 of the maximum and adding one
 * BossRewardTopItem row per participant in ranked order. The current player's row is marked and
 * their reward shown in the window's own image view. The take button asks the server to finish the
 * boss, hands the reward to BossUtils, starts the room timer and closes, while cancelling stops
 * any running countdown Timer.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.BossRewardData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserBossPartnerData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class BossRewardWindow extends BaseWindow implements DialogInterface.OnCancelListener{
	private Timer timer; 
	private TextView title;
	private TextView weaponTitle;
	private TextView time;
	private TextView timerText;
	private TextView buttonTakeReward;
	private TextView hp;
	private LinearLayout takeButton;
	/**
	 * Compact mode hides the invite area and shortens the list, and the take button then closes
	 * the window instead of claiming the reward.
	 */
	private boolean smallVer = false;
	private BossData bossData;
	/**
	 * When set, bossData must be set too, because init reads bossData.id for each row; getReward
	 * also needs this and mapArtData.
	 */
	private UserBossData userBoss;
	private MapArtefactData mapArtData;
	public BossRewardWindow(Context context,HashMap<String, Object> data) {
		super(context, R.layout.dialog_boss_reward, true);
		MiscFuncs.scaleAll(view);
		// On full-HD screens the frame's gravity is cleared, so its FrameLayout parent places it
		// at the top-left instead of where the layout puts it.
		if(LiquidStorage.isFullHD()) {
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) findViewById(R.id.frame).getLayoutParams();
			param.gravity = Gravity.NO_GRAVITY;
		}
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_top),"gfx/drawable_resources/boss_top_bg.jpg");
		// Every key is optional; a missing one leaves its field null, or false for smallVer.
		if (data != null && data.containsKey("boss"))
			bossData = (BossData) data.get("boss");
		if (data != null && data.containsKey("smallVer"))
			smallVer = (Boolean) data.get("smallVer");
		if (data != null && data.containsKey("userBoss")){
			userBoss = (UserBossData) data.get("userBoss");
			// The quest goal for this boss type goes up by one each time the window is built. The
			// quest list is refreshed only when the call returns true.
			if(Quest.quest_update_goal("BOSS_KILL",userBoss.tbossId,1)){
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
			}
		}
		if (data != null && data.containsKey("mapArtData"))
			mapArtData = (MapArtefactData) data.get("mapArtData");
		// Widgets must be looked up before init writes to them.
		setupWidgetsAndTypefaces();
		init();
	}
	private final void setupWidgetsAndTypefaces(){
		title 				= (TextView)findViewById(R.id.title);
		weaponTitle 		= (TextView)findViewById(R.id.weapon_title);
		time 				= (TextView)findViewById(R.id.timer);
		timerText 			= (TextView)findViewById(R.id.timer_text);
		buttonTakeReward 	= (TextView)findViewById(R.id.take_button_text);
		hp					= (TextView)findViewById(R.id.boss_hp_count);
		takeButton 			= (LinearLayout) this.findViewById(R.id.take_button);
		
		title.setTypeface(MapActivity.fgDemiCond);
		time.setTypeface(MapActivity.fgMediumCond);
		timerText.setTypeface(MapActivity.fgDemiCond);
		weaponTitle.setTypeface(MapActivity.fgDemiCond);
		buttonTakeReward.setTypeface(MapActivity.fgMediumCond);
		hp.setTypeface(MapActivity.fgDemiCond);
		
		((Button)findViewById(R.id.ok_button)).setOnClickListener(this);
		((Button)findViewById(R.id.ok_button)).setText(Lang.text("close_word"));
		// Registered so that cancelling the window stops the countdown timer.
		this.setOnCancelListener(this);
	}
	private final void init(){
		title.setText(Lang.text("bossTop3Wnd.header"));
		weaponTitle.setText(Lang.text("bossTop3Wnd.rating_header"));
		timerText.setText(Lang.text("bossAttackWnd.time_rest_txt"));
		buttonTakeReward.setText(Lang.text("qinfownd_share"));
		// The countdown label starts at zero.
		time.setText(MiscFuncs.getTime2StringBig(0));       
        takeButton.setOnClickListener(this);

         // Without bossData, the HP text and avatar keep whatever the layout shows.
         if (bossData != null) {
        	 hp.setText("0/"+bossData.hp);
        	 LoaderImageView.LoaderImageViewToExist((ImageView) findViewById(R.id.boss_avatar), "gfx/images/data/bosses/"+bossData.pictureVictory);
         }
         ((ProgressBar) findViewById(R.id.boss_hp_progress)).setProgress(0);
        if(smallVer) {
            findViewById(R.id.boss_invite_conteiner).setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = 	(FrameLayout.LayoutParams) findViewById(R.id.weapon_scroll).getLayoutParams();
            // LayoutParams heights are raw pixels.
            lp.height = 300;
            findViewById(R.id.weapon_scroll).setLayoutParams(lp);
        }
		if (userBoss != null) {
			// Replaces any HP text set from bossData with the participants' boss maximum.
			hp.setText("0/" + userBoss.maxHP);
			boolean findMyPlayer = false;
			LinearLayout playersCntr = (LinearLayout) findViewById(R.id.boss_top_players);
			// Sorts the shared list in place by the partners' natural order, so index i gives rank
			// i+1.
			Collections.sort(userBoss.users);
			for (int i = 0; i<userBoss.users.size(); i++) {
				UserBossPartnerData player = userBoss.users.get(i);
				// Each reward is looked up by this boss and rank i+1, so the third sorted player
				// gets the rank 3 bonus set. The first bonus item's field is parsed as the artikul
				// id, so the collection must be non-empty and the field numeric.
				final Collection<BonusItemData> impactReward = BossRewardData.BossRewardStorage.get().getRewardBonusId(bossData.id,i+1);
				final ArtikulData art = ArtikulStorage.getArtikul(Integer.parseInt(impactReward.iterator().next().field));
				BossRewardTopItem ent = new BossRewardTopItem(LiquidStorage.getActivity());
				ent.init(player.userName, player.hits,art.getFullFileName()) 
				.setAva(player.userAvatar)
				.setPosition(i+1);
				// The row needs the participant's id before its blacklist button can send a
				// request.
				ent.setUserId(player.userId);
				playersCntr.addView(ent);	
				
				// если не нашёл по ID, ищу по нику
				if (UserStorage.socialInfoId == player.userId) {
					setRewardImage(art,ent);
					findMyPlayer = true;
				} else if (!findMyPlayer && UserStorage.getName().equals(player.userName)){
					setRewardImage(art,ent);
				}
			}
		}
	}

	private void setRewardImage(final ArtikulData art,final  BossRewardTopItem topItem) {
		// The player's reward goes into the window's own image view, and tapping it opens the item
		// info dialog with no listener and "goto_collection" set.
		LoaderImageView.LoaderImageViewToExist((ImageView) findViewById(R.id.img),art.getFullFileName());	
		 findViewById(R.id.img).setOnClickListener(new View.OnClickListener(){

		 	public void onClick(View v)
		 	{
				if (art != null)
				{
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("artikul", art);
					params.put("listener", null);
					params.put("goto_collection", true);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}	
		 	 }});
		// This runs after the row's init, which would otherwise hide the "you" label again.
		topItem.setMeSate();
	}
	private void updateTimer(){
		// Seconds to count down come from userBoss.ttl when present, otherwise bossData.ttl.
		int second = bossData.ttl;
		
		if (userBoss != null)
			second = userBoss.ttl;
		
		// Stopping the previous timer keeps two timers from writing to the same label.
		if (timer != null)
			timer.stop();
		timer = new Timer(second , false, 
				new Timer.OnTimerTimeOutListener() {
					@Override
					public void onTimeOut(int second) {
						// Each tick writes the remaining seconds, formatted, to the countdown
						// label.
						time.setText(MiscFuncs.getTime2StringBig(second));
					}
					@Override
					public void onTimeEnd(int second) {}
				});
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		if (timer != null)
			timer.stop();
	}
	@Override
	public void onClick(View v){
		super.onClick(v);
		// The base handler runs first. The take button claims only in full mode, and every other
		// click, including the take button in compact mode, cancels the window.
		if(!smallVer && v.getId() == takeButton.getId()){
			getReward();
		}else{
			cancel();
		}
	}
	private void getReward(){
		// Disabled while the request is pending so repeated taps send nothing more; every failure
		// path below enables it again.
		takeButton.setEnabled(false);
        NetworkProtocol.bossUserFin(this.userBoss.bossId,
                new IHTTPCallback() {

                    @Override
                    public void httpCallback(HashMap<String, Object> args) {
                        String status = (String) args.get("status");
                        // Any status other than "OK" counts as failure: the progress dialog is
                        // hidden and the server's error text shown.
                        if (! status.equals("OK") || status.equals("no data")) {
                        	RequestManager.RequestManagerImpl.get().hideDialog();
                            MessageBox.showMessage((String) args.get("textError"));
                            takeButton.setEnabled(true);
                            return;
                        }
                        RequestManager.RequestManagerImpl.get().hideDialog();
                        // Passes the boss id and the map artefact's code to BossUtils; only when
                        // that returns true is the room timer started and the window closed.
                        boolean okay = BossUtils.processReward(userBoss.bossId, mapArtData.code);
                        if (okay) {
                        	BossUtils.startTimerForRoom(mapArtData);
                        	cancel();
                        } else {
                            takeButton.setEnabled(true);
                        }
                    }
                });
	}
	  
}
