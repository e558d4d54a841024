/*
 * Shows an event-message dialog whose main button asks the player to sign in to a social network
 * and, after a successful sign-in, applies a bonus and drops its rewards on the map. init reads
 * the button spec to pick the network and fills the layout. onClick starts that network's login,
 * and its success callback runs onCollect. onCollect applies the bonus, closes the dialog, then
 * hands the result to created, which spawns drops, updates the inventory and may open the next
 * event window. Static helpers record and check, per network, whether this reward was already
 * granted, using a user skill entry as the marker.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.social.SocialNetPost;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.twitter.TwitterDialogListener;
import com.elravo.mmandroid.social.vksdk.VKManager;

import java.util.ArrayList;
import java.util.HashMap;

public class EventMessageSocialChest extends BaseWindow{
	private EventMessageData eMData;
	private String link;
	public SocialNetPost.DialogWallPostListener wallPostListener;
	/**
	 * Set only by onCollect; it lets created open the follow-up window named by nextWndEventId.
	 */
	private boolean _canJumpToNextWindow = false;
	public EventMessageSocialChest(Context context, EventMessageData eMData) {
        super(context);	    
        LayoutInflater vi = (LayoutInflater)LiquidStorage.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.dialog_action_window, null, true);
		setContentView(v);
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.dialog_event_bkg), "gfx/drawable_resources/event_bkg_top.jpg");
		this.eMData = eMData;
		init();
		
	}
	
	/**
	 * Network chosen from the second button token: 1 is "fb", 2 is "twitter", 3 is "vk", and 0 for
	 * anything else, in which case the close button does nothing.
	 */
	int net = 0;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init () {
		// Used when the spec has no "-": both tokens stay "null", so net stays 0. For example
		// "take-fb" splits into "take" (the button label key) and "fb".
		String buttons[] = {"null", "null"};
		if (eMData.buttons.contains("-")){
			buttons = eMData.buttons.trim().split ("-");
		}
		
		if (buttons[1].equals("fb")){
			net = 1;
		} else if (buttons[1].equals("twitter")){
			net = 2;
		} else if (buttons[1].equals("vk")){
			net = 3;
		}
		// Only a screen height of exactly 552 gets this: the content is shrunk to 93% and pulled
		// up 31 px.
		if (LiquidStorage.SCR_HEIGHT == 552) {
			findViewById(R.id.content).setScaleX(0.93f);
			findViewById(R.id.content).setScaleY(0.93f);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.content).getLayoutParams();
			lp.topMargin = -31;
			findViewById(R.id.content).setLayoutParams(lp);
		}
		eMData.scaleProgress = (ProgressBar)findViewById(R.id.scale_progress);
		eMData.scaleProgress.setVisibility(View.GONE);
		
		eMData.progressText = (TextView)findViewById(R.id.action_timer);
		// It is hidden, then set back to INVISIBLE, so in the end it keeps its space in the layout
		// without being drawn.
		eMData.progressText.setVisibility(View.GONE);
		eMData.progressText.setVisibility(View.INVISIBLE);
		findViewById(R.id.buy_button).setVisibility(View.GONE);
		findViewById(R.id.button2_back).setVisibility(View.GONE);
		setTextToButton(R.id.close_button, Lang.text(buttons[0]), false);
		findViewById(R.id.close_button).setBackgroundResource(R.drawable.btn_blue);
		findViewById(R.id.close_button).setOnClickListener(this);
		
		setTextToTextView(R.id.action_header, Lang.text(eMData.title), true);
		
		setTextToTextView(R.id.action_text, Lang.text(eMData.message), true);
		TextView currentText = (TextView)findViewById(R.id.action_text);
		currentText.setTypeface(MapActivity.fgMediumCond);
	
		ScrollView content_scroll = (ScrollView) findViewById(R.id.action_content_scroll) ;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)content_scroll.getLayoutParams();		
		// Smaller screens cap the scroll area at 260 px. Otherwise the layout's own height is
		// kept.
		if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS){
			lp.height = 260;
		}
		
		content_scroll.setLayoutParams(lp);
		
		((ImageView)findViewById(R.id.action_pic)).setImageBitmap(ImagePreloader.getInstance().get(eMData.getFullHader()));

		findViewById (R.id.img).setVisibility (View.VISIBLE);
		
		// With no artikul for bonusArtikulId, the image stays visible but gets no bitmap and no
		// tap handler.
		final ArtikulData art = ArtikulStorage.getArtikul(eMData.bonusArtikulId);
		
		if(art!=null)
		{	
			((ImageView)findViewById(R.id.img)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));

			findViewById (R.id.img).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(art!=null)
					{
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("artikul", art);
						params.put("listener", null);
						params.put("goto_collection", true);
						DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					}
				}
			});
		}
		((LinearLayout)findViewById(R.id.take_button)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.take_button2)).setVisibility(View.GONE);		
		
		// Places the big slot under the message text and lets it take the height of its content.
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)findViewById(R.id.slot_big).getLayoutParams();
		lp2.addRule(RelativeLayout.BELOW, R.id.action_text);
		lp2.height  = RelativeLayout.LayoutParams.WRAP_CONTENT;
		findViewById(R.id.slot_big).setLayoutParams(lp2);
	}
	
	/**
	 * The flag must be set before created runs, because created reads it to decide whether to
	 * chain the next window. cancel closes this dialog before the drops and the next window
	 * appear.
	 */
	private void onCollect(){
		_canJumpToNextWindow = true;
		HashMap<String, Object> outBonus = Bonus.bonus_apply(eMData.bonusId);
		cancel();
		created(outBonus);
	}
	
	private void created(HashMap<String, Object>outBonus){
		ArrayList<LevelUpCommand.MoneyData> resMoney;
		int coins = 0;
		int gems = 0;
		int silver = 0;
		int valueChange = 0;
		HashMap<String, Object> bonus = null;
		// The applied bonus is only used when link is null or empty; otherwise no drops or
		// inventory changes happen, but the amulet event still fires.
		if (link == null || link.length() == 0){
			bonus = outBonus;
		}
		if (bonus != null && !bonus.isEmpty()) {
			if(bonus.containsKey("money")) {
				resMoney = (ArrayList<LevelUpCommand.MoneyData>)bonus.get("money");
				for (int i = 0; i < resMoney.size(); i++){
					// Money type 1 counts as coins, 3 as silver, and any other type as gems. For
					// example, entries {1,50}, {3,20} and {2,5} give coins 50, silver 20 and gems
					// 5.
					if (resMoney.get(i).moneyType == 1){
						coins += resMoney.get(i).amount;
					} else if (resMoney.get(i).moneyType == 3){
						silver += resMoney.get(i).amount;
					} else {
						gems += resMoney.get(i).amount;
					}
				}
			}		
			// Only the first new-skill entry's valueChange becomes the experience drop.
			if(bonus.containsKey("skill_new") && ((ArrayList<LevelUpCommand.SkillData>)bonus.get("skill_new")).size() > 0) {
				valueChange = ((ArrayList<LevelUpCommand.SkillData>)bonus.get("skill_new")).get(0).valueChange;
			}
			
			// Every drop starts at the current camera centre. Each currency type is only dropped
			// when its total is positive.
			final Point p = MapActivity.getCenterCamera();
			if (silver > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_MONEY_SEREBRO, silver, null, true);
			if (coins > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_MONEY, coins, null, true);
			if (gems > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_MONEY_REAL, gems, null, true);
			if (valueChange > 0) MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_EXP, valueChange, null, true);
			// The same bonus map is turned into inventory items. The items that were actually
			// added (pAdded) then get their own drop animation.
			final InventoryCollection invUpdate = new InventoryCollection(bonus);
			invUpdate.addToInventory(false);
			MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(),p, true, false);
		}
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		
		if(_canJumpToNextWindow)
		{
			// Nothing opens if the next event id has no stored data.
			EventMessageData nextEMData = EventMessageData.EventMessageStorage.get().getData(eMData.nextWndEventId);
			if (nextEMData != null) {
				EventMessageWindow.createAndOpenActionWindow(mContext, nextEMData);
			}
		}
	}
	
	@Override
	public void onClick (View v) {
		switch (v.getId()){
		case R.id.close_button:
			// Each network grants the reward only inside its login success callback. For Facebook
			// and VK, login is only started when the user is not already signed in. Failures,
			// errors and cancels are ignored, apart from a debug log on Facebook failure.
			if (net == 1){
				if (!LiquidStorage.getMapActivity().facebook.isSessionValid()) {
					LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener() {
						
						@Override
						public void onAuthSucceed() {
							// Facebook collects before it disables the button, while Twitter and
							// VK disable it first.
							onCollect();
							((Button)findViewById(R.id.close_button)).setEnabled(false);
							setRewardFB();
							
						}
						
						@Override
						public void onAuthFail(String error) {
							Log.d("fb|EventMessageSocialChest", "onAuthFail error="+error);
							
						}
					});
				}
			} else if (net == 2){
				new TwitterConnector(LiquidStorage.getMapActivity()).login(new TwitterDialogListener() {
					
					public void onTwitterError() {}
					public void onError() {}
					public void onComplete(Bundle bundl) {
						((Button)findViewById(R.id.close_button)).setEnabled(false);
						onCollect();
						setRewardTW();
					}
					public void onCancel() {}
				});
			} else if (net == 3){
				if (!VKManager.get().isLoggedIn()) {
					VKManager.get().login(new VKManager.VKLoginListener() {
						@Override public void onSuccess(String user_id) {
							((Button)findViewById(R.id.close_button)).setEnabled(false);
							onCollect();
							setRewardVK();
						}
						@Override public void onFailure() { }
					});
				}
			}
			break;
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Frees this event id so the event window can be shown again. The position is looked up
		// first and the entry is removed by that position.
		if (EventMessageWindow.alreadyShowingWindows.contains(eMData.id)){
			EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(eMData.id));
		}
	}
	
	/**
	 * A reward counts as given when a user skill exists under the network's fixed key. The value
	 * stored there is not checked.
	 */
	public static boolean isWasRewardFB () {
		UserSkillData skillData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("register_reward_fb");
		return (skillData != null);
	}
	
	public static boolean isWasRewardTW()
	{
		UserSkillData skillData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("register_reward_tw");
		return (skillData != null);
	}
	
	public static boolean isWasRewardVK()
	{
		UserSkillData skillData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("register_reward_vk");
		return (skillData != null);
	}
	
	/**
	 * Stores the marker with value 1, so isWasRewardFB returns true from then on. The TW and VK
	 * pairs below work the same way.
	 */
	public static void setRewardFB () {
		UserSkillData.UserSkillStorage.get().saveSkill("register_reward_fb", 1L);
	}
	
	public static void setRewardTW () {
		UserSkillData.UserSkillStorage.get().saveSkill("register_reward_tw", 1L);
	}
	
	public static void setRewardVK () {
		UserSkillData.UserSkillStorage.get().saveSkill("register_reward_vk", 1L);
	}
	
}
