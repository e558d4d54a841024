/*
 * Shows the level-up window, applies the level's rewards to UserStorage and lists newly unlocked
 * content. It also spins decorative parts with a background AsyncTask that posts each frame to the
 * UI thread. The constructor builds that task and registers GameEvents listeners, choosing
 * tutorial events or STOP_ANIMATION depending on the tutorial state. The caller then feeds the
 * server data through initData, which relies on the views found in setupWidgets. onCreate starts
 * the animation outside the tutorial. Cancelling stops the animation, triggers the social post and
 * VK level report, and from level 5 may start the outdoor tutorial.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.payconvertinnap.PayConvertInappManager;
import com.elravo.mmandroid.mhnative.NativeCollection;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.ui.widgets.SocialNetPostView;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class LevelUpDialog extends BaseWindow implements IGameEvent, DialogInterface.OnShowListener{
	private SocialNetPostView socialView;
	private Button btnMadScream;
	private TextView txtYouReached;
	private TextView txtCongratulation;
	private TextView txtLevelValue;
	private TextView txtEnergyValue;
	private TextView txtEnergy;
	private TextView txtEnduranceValue;
	private TextView txtEndurance;
	private TextView txtGems;
	private TextView txtGemsValue;
	private TextView txtNewLevel;
	private TextView txtReward;
	private UnlockedList unlockedItems;
	
	private AsyncTask<Integer, Integer, Integer> animationTask;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LevelUpDialog(Context context)
	{
		super(context, R.layout.dialog_levelup, false);
		MiscFuncs.scaleAll(view);
		
		// On full HD screens the content loses its gravity, so it sits at the frame origin; in the
		// tutorial, initData then places it with fixed margins.
		if(LiquidStorage.isFullHD()){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.findViewById(R.id.content).getLayoutParams();
			params.gravity = Gravity.NO_GRAVITY;
		}
		
		// Touching outside cancels the dialog only during the tutorial; every cancel runs
		// onCancelListener.
		setCanceledOnTouchOutside(TutorialManager.getInstance().inTutorial());
		setOnCancelListener(onCancelListener);
		setOnShowListener(this);
		
		initAnimation();
		
		// Only a screen height of exactly 552 gets the content scaled to 90%.
		if(LiquidStorage.SCR_HEIGHT == 552){
			this.findViewById(R.id.content).setScaleX(0.9f);
			this.findViewById(R.id.content).setScaleY(0.9f);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		SoundManager.playFX("Music_New_level");
		
		// These values are read in doInBackground as 80 frames per second and 30 degrees per
		// second.
		Integer[] intervals =  {80, 30};
		if(!TutorialManager.getInstance().inTutorial()){
			// An AsyncTask can be executed only once, so this starts the task built in
			// initAnimation at most once per dialog; in the tutorial it never runs.
			animationTask.execute(intervals);
		}
	}
	
	@Override
	public void setupWidgets() {
		txtLevelValue = (TextView)findViewById(R.id.levelup_level_star);
		txtReward = (TextView)findViewById(R.id.stats_got_reward_text);
		txtReward.setText(Lang.text("lu.youGotReward"));
		txtEnergy = (TextView)findViewById(R.id.stats_energy_text);
		txtEnergy.setText(Lang.text("lu.maxEnergy"));
		txtEnergyValue = (TextView)findViewById(R.id.energy_up);
		txtEndurance = (TextView)findViewById(R.id.stats_endurance_text);
		txtEndurance.setText(Lang.text("lu.maxPower"));
		txtEnduranceValue = (TextView)findViewById(R.id.endurance_up);
		txtGems = (TextView)findViewById(R.id.stats_gems_text);
		txtGems.setText(Lang.text("lu.gems"));
		txtGemsValue = (TextView)findViewById(R.id.gems_up);
		txtNewLevel = (TextView)findViewById(R.id.txt_levelup_text);
		Typeface framdcn = Typeface.createFromAsset(LiquidStorage.getMapActivity().getAssets(), "fonts/framdcn.ttf");
		txtNewLevel.setTypeface(framdcn);
		txtNewLevel.setText(Lang.text("lu.new_level") + "!");
		txtCongratulation = (TextView)findViewById(R.id.levelup_congratulation);
		txtCongratulation.setText(Lang.text("lu.congrats"));
		txtYouReached = (TextView)findViewById(R.id.levelup_reach_level_text);
		
		unlockedItems = ((UnlockedList)findViewById(R.id.unlocked_items));
		
		btnMadScream = (Button)findViewById(R.id.btn_share);
		btnMadScream.setText(Lang.text("ok_word"));
		setPadding(btnMadScream,0, -5, 0, 0);
		
		// This is the same view as btnMadScream, labelled "ok"; onClick cancels the dialog through
		// it.
		this.findViewById(R.id.btn_share).setOnClickListener(this);
	}

	@Override
	public void setupTypefaces() {
		Typeface medium = MapActivity.fgMediumCond;
		Typeface demi = MapActivity.fgDemiCond;
		txtCongratulation.setTypeface(demi);
		txtYouReached.setTypeface(medium);
		txtLevelValue.setTypeface(demi);
		txtReward.setTypeface(medium);
		txtEnergy.setTypeface(medium);
		txtEnergyValue.setTypeface(medium);
		txtEndurance.setTypeface(medium);
		txtEnduranceValue.setTypeface(medium);
		txtGems.setTypeface(medium);
		txtGemsValue.setTypeface(medium);
		btnMadScream.setTypeface(medium);
	}

	private void initAnimation(){
		final RelativeLayout window_top = (RelativeLayout)findViewById(R.id.content);
		final RotatedLayout grayCircle = (RotatedLayout)findViewById(R.id.gray_circle);
		final RotatedLayout blueCircleLeft = (RotatedLayout)findViewById(R.id.blue_circle_left);
		final RotatedLayout blueCircleRight = (RotatedLayout)findViewById(R.id.blue_circle_right);
		final RotatedLayout centerCircle = (RotatedLayout)findViewById(R.id.center_circle);
		final RotatedLayout cloudLeft = (RotatedLayout)findViewById(R.id.cloud_left);
		final RotatedLayout cloudRight = (RotatedLayout)findViewById(R.id.cloud_right);
		final RotatedLayout gearSmallLeft = (RotatedLayout)findViewById(R.id.gear_small_left);
		final RotatedLayout gearSmallRight = (RotatedLayout)findViewById(R.id.gear_small_right);
		final RotatedLayout gearMiddleLeft = (RotatedLayout)findViewById(R.id.gear_middle_left);
		final RotatedLayout gearMiddleRight = (RotatedLayout)findViewById(R.id.gear_middle_right);
		final RotatedLayout gearBig = (RotatedLayout)findViewById(R.id.gear_big);
		final RotatedLayout handWithHat = (RotatedLayout)findViewById(R.id.hand_with_hat);
		
		// Each tutorial listener is removed in onGameEvent once its event arrives, while
		// STOP_ANIMATION is removed in dismiss.
		if(TutorialManager.getInstance().inTutorial()){
			GameEvents.addListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
			GameEvents.addListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
			GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
		}
		else
			GameEvents.addListener(GameEvents.Events.STOP_ANIMATION, this);
		
		animationTask = new AsyncTask<Integer, Integer, Integer>()
		{
			// start is taken when the task object is created in the constructor, not when it
			// executes, so the angles also include the time before onCreate.
			long start = new Date().getTime();
			
			@Override
			protected Integer doInBackground(Integer... params)
			{
				final int fps = params[0];
				final int dps = params[1];
				// The loop ends only on cancellation. cancel(true) interrupts a sleep, and the
				// empty catch lets the loop re-check isCancelled.
				while (!animationTask.isCancelled())
				{
					final long now = new Date().getTime();
					// For example, 500 ms after start gives frame 40 and degrees 15.
					final float frame = ((float)(now - start)) * fps / 1000.f;
					final float degrees = ((float)(now - start)) * dps / 1000.f;
					
					// Each frame posts a Runnable, so the views are touched only on the UI thread.
					LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
					{
	                    @Override
	                    public void run()
	                    {
	                    	// Gears turn three times as fast as the circles: degrees 15 gives 45.
	                    	float gearDegrees = degrees*3.f;
	                    	
	                    	//rotate gray circle
	                    	grayCircle.setDegrees(-degrees*0.9f);
	                    	
	                		//rotate blue circle
	                    	blueCircleLeft.setDegrees(-degrees);
	                    	blueCircleRight.setDegrees(-degrees);
	                    	
	                		//rotate center circle
	                    	centerCircle.setDegrees(degrees);
	                    	
	                		//move cloud left side
	                    	float pathAngle = degrees%360;
	                    	float fromAngle = 75f;

	                    	// Angles between 75 and 180 are held at 75 and those between 180 and
	                    	// 285 at 285, so the clouds sweep through 285..360..75 and then pause.
	                    	// For example, 100 becomes 75, 200 becomes 285 and 300 stays 300.
	                    	if ((pathAngle > fromAngle && pathAngle <= 360f/2))
	                    		pathAngle = fromAngle;
							else if(pathAngle > 360f/2 && (pathAngle <= (360f - fromAngle)))
								pathAngle = (360f - fromAngle);
							
							cloudLeft.setDegrees(pathAngle);
	                    	
	                		//move cloud right side
							cloudRight.setDegrees(pathAngle);
	                    	
	                		//rotate gears...
	                    	gearMiddleLeft.setDegrees(-gearDegrees);
	                    	gearSmallLeft.setDegrees(gearDegrees);
	                    	gearBig.setDegrees(-gearDegrees);
	                    	gearSmallRight.setDegrees(gearDegrees);
	                    	gearMiddleRight.setDegrees(-gearDegrees);
	                    	
	                		//rotate right hand with hat
	                    	float rotateStep = 45f;
	                    	float margin = 5f;
	                    	float roundRate = 2f;
	                    	// degrees % 200 / 2 runs from 0 to 100. Values 0..45 become 0..-45,
	                    	// 45..50 hold at -45, and 50..95 minus 95 give -45..0. Anything above
	                    	// 95 gives 0. For example, degrees 120 gives 60, which becomes -35.
	                    	pathAngle = (degrees%200f)/roundRate;
	                    	if(pathAngle <= rotateStep)
	                    		pathAngle = -pathAngle;
	                    	if (pathAngle > rotateStep && pathAngle <= rotateStep+margin)
	                    		pathAngle = -rotateStep;
	                		if(pathAngle > rotateStep+margin && pathAngle <= 2*rotateStep+margin)
	                			pathAngle -= 2*rotateStep+margin;
	                		if(pathAngle > 2*rotateStep+margin){
	                			pathAngle = 0f;
	                		}
	                		handWithHat.setDegrees(pathAngle);
	                    	
		                    window_top.invalidate();
		                }
		            });
					
					// The next frame falls at floor(frame+1)/fps seconds after start. For example,
					// frame 40.3 gives 41/80*1000, truncated to 512 ms. The thread sleeps only if
					// it is ahead of that time.
					final long next_frame = start + (long)(Math.floor(frame + 1d) / fps * 1000);
					final long after_render = (new Date()).getTime();
					if (next_frame > after_render)
						try 
						{
							Thread.sleep(next_frame - after_render);
						}
						catch (InterruptedException e)
						{
						}
					
				}
				return 0;
			}
		};
	}
	
	@Override
	public void onClick(View v)
	{
		if(!TutorialManager.getInstance().inTutorial()){
			switch (v.getId())
			{
			
			case R.id.btn_share:
				// Outside the tutorial the button cancels the dialog, which runs onCancelListener.
				cancel();
				break;
			}
		}
	}

	private void setLevel(int level)
	{
		String youReached = Lang.text("lu.newLevelMsg");
		// The first %d in the localized message is replaced by the level, wrapped in big red HTML
		// for Html.fromHtml.
		youReached = youReached.replaceFirst("%d", "<big><font color=\"#c63b1f\">" + String.valueOf(level) + "</font></big>");
		txtYouReached.setText(Html.fromHtml(youReached));
		txtLevelValue.setText(String.valueOf(level));
	}

	private void takeDiamonds(Collection<LevelUpCommand.MoneyData> money)
	{
		for(LevelUpCommand.MoneyData item : money)
		{
			// Only money type 2 counts as diamonds; each such entry is added to real money and
			// reported as earned.
			if(item.moneyType == 2)
			{
				UserStorage.setRealMoney(UserStorage.getRealMoney() + item.amount);
				UserStorage.sendDevToDevMoneyEarned("DIAMOND", item.amount);
			}
		}
	}
	
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			Log.d("LevelUpDialog|onCancelListener", "onCancel");
			// cancel(true) interrupts the animation thread's sleep so the frame loop exits
			// promptly.
			animationTask.cancel(true);
			SoundManager.playFX("Music_Information_window");
			
			if (socialView != null)
				socialView.tryPost();
			
			if (VKManager.get().isSupported() && VKManager.get().isLoggedIn())
			{
				Log.d("vk", "sendLevelToVK");
				NetworkProtocol.sendLevelToVK(new IHTTPCallback()
				{
					@Override
					public void httpCallback(HashMap<String, Object> data)
					{
						Log.d("vk", "sendLevelToVK httpCallback");
						// The response is only logged; nothing else depends on it.
						if(data.get("status").equals("OK"))
						{
							Log.d("vk", "sendLevelToVK httpCallback OK");
						}
					}
				});
			}
			
			// At level 5 or above the outdoor tutorial is set. If that makes inTutorial true, the
			// tutorial is attached to the root view, the elevator panel is opened, and the
			// activity is registered for and sent the next map step.
			if(UserStorage.getLevel()>=5)
			{
				TutorialManager.setOutdoorTutorial();
				if(TutorialManager.getInstance().inTutorial()){
					TutorialManager.getInstance().init((ViewGroup)LiquidStorage.getActivity().findViewById(R.id.root));
					GameObjectManager.get().getMapObject().
						 status.getElevatorController().openPanel();
					
					GameEvents.addListener(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getActivity());
					GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP);
				}
			}
		}
	};
	
	public void initData(LevelUpCommand.LevelUpData levelUpData)
	{
		int energyParam = 0;
		int enduranceParam = 0;
		
		// Real money is read before takeDiamonds, so the gems line shows only the gain; for
		// example, 100 before and 5 awarded shows 5.
		int oldMoney = UserStorage.getRealMoney();
		
		takeDiamonds(levelUpData.moneyStorage);
		for(LevelUpCommand.SkillData s : levelUpData.getSkills())
		{
			Log.d("tutor","s.skillId="+s.skillId+" s.valueChange="+s.valueChange);
			// ENERGY_MAX and LIGHT_MAX changes both add to the energy line, and repeated skill ids
			// are summed.
			if(s.skillId.equals("ENERGY_MAX") || s.skillId.equals("LIGHT_MAX")){
				energyParam += s.valueChange;
			}
			if(s.skillId.equals("ENDURANCE_MAX")){
				enduranceParam += s.valueChange;
			}
		}
		txtEnergyValue.setText(String.valueOf(energyParam));
		txtEnduranceValue.setText(String.valueOf(enduranceParam));
		txtGemsValue.setText(String.valueOf(UserStorage.getRealMoney() - oldMoney));
		
		// The DevToDev level-up is reported only for non-enlight levels, with balances read after
		// the diamonds were added.
		if(!levelUpData.isEnlight)
		{
			HashMap<String, Integer> resources = new HashMap<String, Integer>();
			resources.put("DIAMOND",UserStorage.getRealMoney());
			resources.put("GOLD", UserStorage.getMoney());
			resources.put("SILVER", (int)UserStorage.getMoneyManager().getSerebro());
			
			DevToDev.levelUp(levelUpData.newLevel, resources);
		}
		
		setLevel(levelUpData.newLevel);
		
		// An enlight level raises the light energy maximum without refilling energy. A normal
		// level raises the energy maximum and refills energy. Endurance is raised and refilled in
		// both cases.
		if(levelUpData.isEnlight)
		{
			UserStorage.getEnergyManager().addEnergyLightMax(energyParam);
			findViewById(R.id.levelup_enlightment_icon).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.stats_energy_icon)).setBackgroundResource(R.drawable.icon_energy_cellar);
			txtEnergy.setText(Lang.text("orw.energy_light"));
		}
		else
		{
			UserStorage.setEnergyMax(UserStorage.getEnergyMax() + energyParam);
			UserStorage.setEnergy(UserStorage.getEnergyMax());
		}
		UserStorage.setEnduranceMax(UserStorage.getEnduranceMax() + enduranceParam);
		UserStorage.setEndurance(UserStorage.getEnduranceMax());
		
		txtEnergyValue.invalidate();
		txtEnduranceValue.invalidate();
		txtGemsValue.invalidate();
		
		//checking for new rooms and artikuls to show
		int unlockedCount = 0;
		
		// Enlight levels look only at cellar rooms and normal levels only at non-cellar rooms,
		// with room 762 skipped. The first matching room the user does not own yet is added, and
		// the loop stops, so at most one room is listed.
		for (RoomData room : RoomDataStorage.get().all())
        {
        	if((levelUpData.isEnlight?room.isCellarRoom():!room.isCellarRoom()) && 
        			room.id!=762)
            {
            	if(room.levelMin==levelUpData.newLevel)
                {
            		//room not open yet
            		if(RoomDataStorage.getUserRoom(room.id) == null) 
            		{
            			unlockedItems.addItem(new ItemLevelUp(room.getFullPicName(), Lang.text(room.title)), true);
						unlockedCount++;
            			break;
            		} 
                }
            	
            }
        }
		
		// Bonus artifacts are listed only for normal levels. The same ArtikulData object is passed
		// to next and the returned one is kept. The count includes the room, so at most three
		// items appear in total.
		if(levelUpData.isEnlight==false){
			ArtikulData artData = new ArtikulData();
			NativeCollection.NativeIterator<ArtikulData> vec = (NativeCollection.NativeIterator<ArtikulData>) 
					ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID, ArtikulStorage.ARTIFACT_TYPE_BONUS).iterator();
			while (vec.hasNext()) {
				artData = vec.next(artData);
				if (artData.typeId == ArtikulStorage.ARTIFACT_TYPE_BONUS
						&& artData.levelMin == levelUpData.newLevel) {
					unlockedItems.addItem(
							new ItemLevelUp(artData.getFullFileName(), Lang
									.text(artData.title)));
					unlockedCount++;
					if (unlockedCount==3)
						break;
				}
			}
		}
		
		
		int SocialViewid = 0;
		// Any unlocked item switches to the small social frame and shows the list; otherwise the
		// large frame is used.
		if (unlockedCount > 0)
		{
			findViewById(R.id.frame_social).setVisibility(View.GONE);
			findViewById(R.id.frame_social_small).setVisibility(View.VISIBLE);
			unlockedItems.setVisibility(View.VISIBLE);
			unlockedItems.setupLabelText();
			SocialViewid = R.id.frame_social_small;
		}
		else SocialViewid = R.id.frame_social;
		
		
		socialView = (SocialNetPostView)findViewById(SocialViewid);
		// postType is 100 for an enlight level and 0 otherwise.
		socialView.postType = levelUpData.isEnlight?
    			100:0;
		socialView.initSocial();
		
		// In the tutorial on full HD, the content gets fixed margins of 300 and 100 pixels.
		if(TutorialManager.getInstance().inTutorial()){
			if(LiquidStorage.isFullHD()){
				FrameLayout.MarginLayoutParams params = (FrameLayout.MarginLayoutParams)this.findViewById(R.id.content).getLayoutParams();
				params.leftMargin = 300;
				params.topMargin = 100;
			}
		}
		// Any exception from the Facebook event is caught and printed, so initData still finishes.
		try {
			LiquidStorage.getMapActivity().facebook.logEventAchievedLevel();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onTutorialAction(){
		super.onTutorialAction();
		cancel();
	}
	
	@Override
    public void onGameEvent(GameEvents.Events eventType)
    {
		// Each tutorial event is handled once, because its listener is removed right after
		// handling it.
		if(eventType == GameEvents.Events.TRY_TO_UPDATE_TUTORIAL){
        	onTutorialStepUpdate(TutorialParams.Class.LevelUpDialog);
        	GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
        } else if(eventType == GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL){
        	onTutorialStepVisible();
        	GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
        } else if(eventType == GameEvents.Events.TUTORIAL_ACTION){
        	onTutorialAction();
        	GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
        } else if(eventType == GameEvents.Events.STOP_ANIMATION){
        	animationTask.cancel(true);
        }
    }
	
	@Override
	public void onShow(DialogInterface arg0) {
		
		// A sale in-app window is tried only when PayConvertInappManager reports that it shows no
		// event.
		if (!PayConvertInappManager.get().checkEventShow()){
			InAppPurchaseManager.getInstance().tryToShowInAppWindow(InAppPurchaseManager.InAppPurchaseType.SALE, null);
		}
		
		//remove listener
		setOnShowListener(null);
	}
	@Override
	public void dismiss() {

		// Only STOP_ANIMATION is removed here, since the tutorial listeners remove themselves as
		// their events arrive.
		GameEvents.removeListener(GameEvents.Events.STOP_ANIMATION, this);
		super.dismiss();
	}
}
