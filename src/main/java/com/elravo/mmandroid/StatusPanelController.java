/*
 * Binds the game's on-screen status panel to the player's stored stats: level, experience,
 * reputation, energy, endurance, the regen timers and both currencies. The constructor looks up
 * and styles the views, registers one listener per update event and then calls init, which fills
 * every view from UserStorage. After that, each listener pulls the current values from UserStorage
 * and pushes them through the setters, several of them hopping to the UI thread first. Value and
 * max pairs are cached in fields so either half can redraw the "value/max" text alone. The same
 * controller swaps between the normal and cellar sections of the panel, decides when the
 * add-energy button appears and routes taps on the panel to the store, bank, profile and settings
 * dialogs.
 */
package com.elravo.mmandroid;

import android.app.Activity;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager.InAppPurchaseType;
import com.elravo.mmandroid.commands.serverlogic.EnlightmentLevelData;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.components.MiniStoreWindow;
import com.elravo.mmandroid.components.SelectAvatarDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.DialogManager.ShowPolicy;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.ui.widgets.RoundProgress;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class StatusPanelController implements IGameEvent, View.OnClickListener{

	private static final boolean SHOW_ADD_ENERGY_ON_CELLAR = true;
	
	/**
	 * Kept so onClick can build a MiniStoreWindow directly on this activity.
	 */
	private Activity activity;

	private FrameLayout panelLayout;
	
	private TextView experience;
	private TextView gexperience;
	private TextView reputation;
	private TextView enlightExpText;
	
	private TextView name;
	private TextView gname;
	
	private TextView level;
	private TextView glevel;
	private TextView reputationLevel;
	private TextView enlightLevelText;
	
	private TextView energy;
	private TextView strength;
	
	private TextView money;
	private TextView crystals;
	
	private TextView moneySerebro;
	private TextView crystalsCellar;
	
	private TextView time;
	private TextView gtime;
	private TextView cellarTime;
	
	private Button addEnergyButton;
	private TextView cellarEnergyLight;
	
	private ProgressBar energyBar;
	private ProgressBar energyLightBar;
	
	private RoundProgress strengthBar;
	private RoundProgress enlightExpBar;
	private RoundProgress experienceBar;
	private RoundProgress gExperienceBar;
	private RoundProgress reputationBar;
	
	private ImageView avatar;
	private ImageView gavatar;
	
	private ElevatorController elevatorController;
	
	/**
	 * Cached current and maximum values: each setter updates one half and rebuilds the "value/max"
	 * label from both, so a value set before its max shows a stale denominator until the max
	 * setter runs.
	 */
	private int energyValue;
	private int energyMax;
	private int energyLightValue;
	private int energyLightMax;
	private int strengthValue;
	private int strengthMax;
	private int reputationValue;
	private int reputationMax;
	
	/**
	 * Whether the add-energy button should be shown; showPanel(true) restores the button from this
	 * flag after the panel was hidden.
	 */
	private boolean addEnergyVisible;
	
	/**
	 * Requires a layout that already contains every view id used here, because each lookup is cast
	 * and used without a null check.
	 */
	public StatusPanelController(Activity activity)
	{
		this.activity = activity;
		
		this.panelLayout = (FrameLayout)activity.findViewById(R.id.status_panel);
		// Scales the whole panel once here, before any child view is styled or filled.
		MiscFuncs.scaleAll(panelLayout);
		
		this.experience = (TextView)activity.findViewById(R.id.experience_status);
		this.gexperience = (TextView)activity.findViewById(R.id.gexperience_status);
		this.reputation = (TextView)activity.findViewById(R.id.reputation_value);
		this.enlightExpText = (TextView)activity.findViewById(R.id.enlight_exp_status);
		
		this.name = (TextView)activity.findViewById(R.id.name);
		this.gname = (TextView)activity.findViewById(R.id.gname);
		
		this.level = (TextView)activity.findViewById(R.id.level);
		this.glevel = (TextView)activity.findViewById(R.id.glevel);
		this.reputationLevel = (TextView)activity.findViewById(R.id.reputation_level);
		this.enlightLevelText = (TextView)activity.findViewById(R.id.enlight_level);
		
		this.energy = (TextView)activity.findViewById(R.id.energy);
		this.strength = (TextView)activity.findViewById(R.id.strength);
		
		this.reputation = (TextView)activity.findViewById(R.id.reputation_value);
		
		this.money = (TextView)activity.findViewById(R.id.money);
		this.crystals = (TextView)activity.findViewById(R.id.crystals);
		
		this.moneySerebro = (TextView)activity.findViewById(R.id.money_serebro);
		this.crystalsCellar = (TextView)activity.findViewById(R.id.crystals_cellar);
		
		this.time = (TextView)activity.findViewById(R.id.time);
		this.gtime = (TextView)activity.findViewById(R.id.gtime);
		this.cellarTime = (TextView)activity.findViewById(R.id.timeLightEnergy);
		
		this.cellarEnergyLight = (TextView)activity.findViewById(R.id.energyLight);
		
		this.addEnergyButton = (Button)activity.findViewById(R.id.add_energy);
		// Code 1 picks the Russian art for the add-energy button; updateUI later replaces this
		// background whenever the map type changes.
		if(Lang.code == 1){
			this.addEnergyButton.setBackgroundResource(R.drawable.add_energy_ru);
		}
		
		
		this.energyBar = (ProgressBar)activity.findViewById(R.id.energy_progress_bar);
		this.energyLightBar = (ProgressBar)activity.findViewById(R.id.energy_light_progress_bar);
		
		this.strengthBar = (RoundProgress)activity.findViewById(R.id.guest_energy_progress_bar);
		this.enlightExpBar = (RoundProgress)activity.findViewById(R.id.enlight_exp_progress_bar);
		this.experienceBar = (RoundProgress)activity.findViewById(R.id.exp_progress_bar);
		this.gExperienceBar = (RoundProgress)activity.findViewById(R.id.gexp_progress_bar);
		this.reputationBar = (RoundProgress)activity.findViewById(R.id.red_progress_bar);
		
		this.avatar = (ImageView)activity.findViewById(R.id.avatar);
		this.gavatar = (ImageView)activity.findViewById(R.id.gavatar);
		
		
		this.energy.setOnClickListener(this);
		this.strength.setOnClickListener(this);
		this.name.setOnClickListener(this);
		this.gname.setOnClickListener(this);		
		this.money.setOnClickListener(this);
		this.crystals.setOnClickListener(this);
		this.avatar.setOnClickListener(this);
		this.gavatar.setOnClickListener(this);
		this.addEnergyButton.setOnClickListener(this);
		
		activity.findViewById(R.id.touch_energy).setOnClickListener(this);
		activity.findViewById(R.id.touch_stamina).setOnClickListener(this);
		activity.findViewById(R.id.button_1).setOnClickListener(this);
		activity.findViewById(R.id.button_2).setOnClickListener(this);
		activity.findViewById(R.id.button_settings).setOnClickListener(this);
		
		activity.findViewById(R.id.button_screenshot).setOnClickListener(this);
		// The screenshot button is scaled separately, so it is treated as lying outside the
		// status_panel tree scaled above.
		MiscFuncs.scaleAll(activity.findViewById(R.id.button_screenshot));
		
		activity.findViewById(R.id.button_1_cellar).setOnClickListener(this);
		activity.findViewById(R.id.button_2_cellar).setOnClickListener(this);
		this.moneySerebro.setOnClickListener(this);
		this.crystalsCellar.setOnClickListener(this);
		this.elevatorController = new ElevatorController(activity); 
		
		// On full HD screens the elevator view is scaled to half width and full height.
		if (LiquidStorage.isFullHD())
		{
			MiscFuncs.scaleAll(activity.findViewById(R.id.elevator), .5f, 1f);
		}
		
		// Each event gets its own listener field; those fields are initialised before this
		// constructor body runs, so none of them is null here.
		GameEvents.addListener(Events.UPDATE_ENERGY, updateEnergy);
		GameEvents.addListener(Events.UPDATE_ENDURANCE, updateEndurance);
		GameEvents.addListener(Events.UPDATE_LEVEL, updateLevel);
		GameEvents.addListener(Events.UPDATE_REPUTATION_LEVEL, updateReputationLevel);
		GameEvents.addListener(Events.UPDATE_EXP, updateExp);
		GameEvents.addListener(Events.UPDATE_EXP_ENLIGHT, updateEnlightExp);
		GameEvents.addListener(Events.UPDATE_REPUTATION, updateReputation);
		GameEvents.addListener(Events.UPDATE_MONEY, updateMoney);
		GameEvents.addListener(Events.UPDATE_REAL_MONEY, updateRealMoney);
		GameEvents.addListener(Events.UPDATE_ENERGY_TIMER, updateEnergyTimer);
		GameEvents.addListener(Events.UPDATE_ENERGY_LIGHT_TIMER, updateCellarTimer);
		GameEvents.addListener(Events.UPDATE_ENDURANCE_TIMER, updateEnduranceTimer);
		GameEvents.addListener(Events.UPDATE_NAME, updateName);
		
		this.experience.setTypeface(MapActivity.fgDemiCond);
		this.gexperience.setTypeface(MapActivity.fgDemiCond);
		this.reputation.setTypeface(MapActivity.fgDemiCond);
		this.enlightExpText.setTypeface(MapActivity.fgDemiCond);
		
		this.name.setTypeface(MapActivity.fgDemiCond);
		this.gname.setTypeface(MapActivity.fgDemiCond);
		
		this.level.setTypeface(MapActivity.fgDemiCond);
		this.glevel.setTypeface(MapActivity.fgDemiCond);
		this.reputationLevel.setTypeface(MapActivity.fgDemiCond);
		this.enlightLevelText.setTypeface(MapActivity.fgDemiCond);
		
		this.energy.setTypeface(MapActivity.fgDemiCond);
		this.strength.setTypeface(MapActivity.fgDemiCond);
		
		this.reputation.setTypeface(MapActivity.fgDemiCond);
		
		this.money.setTypeface(MapActivity.fgDemiCond);
		this.crystals.setTypeface(MapActivity.fgDemiCond);
		
		this.moneySerebro.setTypeface(MapActivity.fgDemiCond);
		this.crystalsCellar.setTypeface(MapActivity.fgDemiCond);
		
		
		this.time.setTypeface(MapActivity.fgDemiCond);
		this.gtime.setTypeface(MapActivity.fgDemiCond);
		
		// The add-energy button starts INVISIBLE rather than GONE, because setEnergy only toggles
		// the button when it is VISIBLE or INVISIBLE.
		this.addEnergyVisible = false;
		addEnergyButton.setVisibility(View.INVISIBLE);
		
		// init runs last, after every view is bound, because its setters write to those views.
		init();
	}
	
	/**
	 * The next-level reputation is set before the reputation value, and the endurance max before
	 * the endurance value, so each label ends with the correct denominator. Money and silver are
	 * not set directly: dispatching UPDATE_MONEY makes the updateMoney listener fill both.
	 */
	private void init()
	{
		this.setExperience(UserStorage.getExp());
		this.setEnlightExp((int)UserStorage.getLevelManager().getEnlightExp());
		this.setReputationNextLevel(UserStorage.getReputationNextLevel());
		this.setReputation(UserStorage.getReputation());
		this.updateEnergy();
		this.setStrengthMax(UserStorage.getEnduranceMax());
		this.setStrength(UserStorage.getEndurance());
		this.setName(UserStorage.getName());
		this.setLevel(UserStorage.getLevel());
		this.setEnlightLevel(UserStorage.getLevelManager().getEnlightLevel());
		this.setReputationLevel(UserStorage.getReputationLevel());
		this.setMoney(UserStorage.getMoney());
		this.setCrystals(UserStorage.getRealMoney());
		this.avatar.setImageResource(UserStorage.getAvatarResourceId());
		this.gavatar.setImageResource(UserStorage.getAvatarResourceId());
		GameEvents.dispatchEvent(Events.UPDATE_MONEY);
	}
	
	public void setName(String name)
	{
		this.name.setText(name);
		this.gname.setText(name);
	}
	
	/**
	 * Shows progress inside the current level rather than total experience. For example, if the
	 * previous level ends at 100 and this one at 250, newExp 130 gives a bar of 30 out of 150, but
	 * the label reads "130/250". Level 1 starts from 0.
	 */
	public void setExperience(int newExp)
	{
        // The current level is read here and read again below, so both lookups must agree for the
        // range to be right.
        int current_level = UserStorage.getLevel();
        int start_lvl_exp;
        if (current_level == 1){
            start_lvl_exp = 0;
        } else {
            start_lvl_exp = LevelData.get_exp_on_level(current_level - 1);
        }

        int end_lvl_exp = LevelData.get_exp_on_level(UserStorage.getLevel());
        int currExp = newExp - start_lvl_exp;
        int maxExp = end_lvl_exp - start_lvl_exp;

		experienceBar.setMax(maxExp);
		experienceBar.setProgress(currExp);
		experience.setText(newExp + "/" + end_lvl_exp);
		
		gExperienceBar.setMax(maxExp);
		gExperienceBar.setProgress(currExp);
		gexperience.setText(newExp + "/" + end_lvl_exp);
	}
	
	/**
	 * Same per-level range as setExperience, but built from the enlightenment level and
	 * EnlightmentLevelData, and it updates only one bar and one label.
	 */
	public void setEnlightExp(int newExp)
	{
        int current_level = UserStorage.getLevelManager().getEnlightLevel();
        int start_lvl_exp;
        if (current_level == 1){
            start_lvl_exp = 0;
        } else {
            start_lvl_exp = EnlightmentLevelData.get_exp_on_level(current_level - 1);
        }

        int end_lvl_exp = EnlightmentLevelData.get_exp_on_level(current_level);
        int currExp = newExp - start_lvl_exp;
        int maxExp = end_lvl_exp - start_lvl_exp;

        enlightExpBar.setMax(maxExp);
        enlightExpBar.setProgress(currExp);
        enlightExpText.setText(newExp + "/" + end_lvl_exp);
	}
	
	/**
	 * Depends on reputationMax having been set by setReputationNextLevel; until then the label
	 * shows 0 as the maximum.
	 */
	public void setReputation(int reputation)
	{
		this.reputationValue = reputation;
		reputationBar.setProgress(reputation);
		this.reputation.setText(this.reputationValue + "/" + this.reputationMax);
	}
	
	public void setReputationNextLevel(int reputationToNextLevel)
	{
		this.reputationMax = reputationToNextLevel;
		
		reputationBar.setMax(reputationToNextLevel);
		this.reputation.setText(this.reputationValue + "/" + this.reputationMax);
	}
	
	/**
	 * Hides the add-energy button once energy rises above 10. It shows the button when energy is
	 * 10 or less, unless the player is in a room. A button that is GONE, after showPanel(false) or
	 * while hidden by showPanel(true), is left as it is until updateUI resets it to INVISIBLE.
	 */
	public void setEnergy(int energy)
	{
		this.energyValue = energy;
		this.energyBar.setProgress(energy);
		this.energy.setText(this.energyValue + "/" + this.energyMax);
		
		if (addEnergyButton.getVisibility() == View.VISIBLE) {
			if (energyValue > 10) {
				addEnergyVisible = false;
				addEnergyButton.setVisibility(View.INVISIBLE);
			}
		}else if (addEnergyButton.getVisibility() == View.INVISIBLE) {
			if (energyValue <= 10 && !LiquidStorage.currentState.equals(LiquidStorage.STATES.ON_ROOM)){
				addEnergyVisible = true;
				showAddEnergyButton();
			}
		}
	}
	
	/**
	 * Uses the same threshold of 10 as setEnergy, but for light energy, and only on the cellar
	 * map. Off the cellar map it only updates the bar and the label.
	 */
	public void setEnergyLight(int energy)
	{
		this.energyLightValue = energy;
		this.energyLightBar.setProgress(energy);
		this.cellarEnergyLight.setText(this.energyLightValue + "/" + this.energyLightMax);
		
		if (LiquidStorage.isOnCellarMap()) {
			if (addEnergyButton.getVisibility() == View.VISIBLE) {
				if (energyLightValue > 10) {
					addEnergyVisible = false;
					addEnergyButton.setVisibility(View.INVISIBLE);
				}
			}else if (addEnergyButton.getVisibility() == View.INVISIBLE) {
				if (energyLightValue <= 10 && !LiquidStorage.currentState.equals(LiquidStorage.STATES.ON_ROOM)){
					addEnergyVisible = true;
					showAddEnergyButton();
				}
			}
		}
	}
	
	/**
	 * Shows the button without touching addEnergyVisible, so callers from elsewhere do not change
	 * what showPanel restores.
	 */
	public void showAddEnergyButton(){
		addEnergyButton.setVisibility(View.VISIBLE);
	}
	
	public void setStrength(int strength)
	{
		this.strengthValue = strength;
		strengthBar.setProgress(strength);
		this.strength.setText(this.strengthValue + "/" + this.strengthMax);
	}
	
	/**
	 * Called before setEnergy by updateEnergy so the bar's maximum is in place before the progress
	 * is set.
	 */
	public void setEnergyMax(int maxEnergy)
	{
		this.energyMax = maxEnergy;
		this.energyBar.setMax(maxEnergy);
		this.energy.setText(this.energyValue + "/" + maxEnergy);
	}
	
	public void setEnergyLightMax(int maxEnergy)
	{
		this.energyLightMax = maxEnergy;
		this.energyLightBar.setMax(maxEnergy);
		this.cellarEnergyLight.setText(this.energyLightValue + "/" + maxEnergy);
	}
	
	public void setStrengthMax(int maxStrength)
	{
		this.strengthMax = maxStrength;
		this.strengthBar.setMax(maxStrength);
		this.strength.setText(this.strengthValue + "/" + this.strengthMax);
	}
	
	/**
	 * The energy, endurance and cellar timers share one formatter and differ only in the target
	 * label.
	 */
	public void setTime(int seconds)
	{
		this.setTime(seconds, time);
	}
	
	public void setgTime(int seconds)
	{
		this.setTime(seconds, gtime);
	}
	
	public void setCellarTime(int seconds)
	{
		this.setTime(seconds, cellarTime);
	}
	
	/**
	 * Can be called from any thread: the text is built first, then written directly on the main
	 * thread or posted to the map activity's UI thread.
	 */
	private void setTime(int seconds, final TextView textView)
	{
		// left-pad the elapsed time to the full "00:00:00" form
		final StringBuilder pattern = new StringBuilder("00:00:00");
		// formatElapsedTime gives "MM:SS" below an hour and "H:MM:SS" above. Reversing it, writing
		// it over the start of "00:00:00" and reversing back pads it on the left. For example, 75
		// s gives "01:15", then "51:10", then "51:10:00", then "00:01:15"; 3725 s gives
		// "01:02:05".
		final StringBuilder t = new StringBuilder(DateUtils.formatElapsedTime(seconds));
		t.reverse();
		pattern.replace(0, t.length(), t.toString());
		pattern.reverse();
		
		if(Looper.getMainLooper() == Looper.myLooper()) {
			textView.setText(pattern.toString());
		}else{
			LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textView.setText(pattern.toString());
				}
			});
		}
	}
	
	public void setLevel(int level)
	{
		this.level.setText(String.valueOf(level));
		this.glevel.setText(String.valueOf(level));
	}
	
	public void setEnlightLevel(int value)
	{
		enlightLevelText.setText(String.valueOf(value));
	}
	
	public void setReputationLevel(int value)
	{
		this.reputationLevel.setText(String.valueOf(value));
	}
	
	/**
	 * Writes the same grouped number to both the main and the cellar crystal labels, switching to
	 * the UI thread when called from a background thread.
	 */
	public void setCrystals(final int value)
	{
		if(Looper.getMainLooper() == Looper.myLooper()) {
			this.crystals.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
			this.crystalsCellar.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
		}else {
			LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					crystals.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
					crystalsCellar.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
				}
			});
		}
	}
	
	/**
	 * Unlike setCrystals, this does not switch threads itself; the updateMoney listener does that
	 * before calling it.
	 */
	public void setMoney(final int value)
	{
		this.money.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
	}
	
	public void setMoneySerebro(final int value)
	{
		this.moneySerebro.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
	}
	
	
	/**
	 * Refreshes the name and both avatars together. It runs on the calling thread, so the
	 * UPDATE_NAME event is expected on the UI thread.
	 */
	IGameEvent updateName = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			name.setText(UserStorage.getName());
			gname.setText(UserStorage.getName());
			avatar.setImageResource(UserStorage.getAvatarResourceId());
			gavatar.setImageResource(UserStorage.getAvatarResourceId());
			
		}

	};
	
	/**
	 * Always posts to the UI thread, even when already on it, so the refresh runs later rather
	 * than inside the dispatch call.
	 */
	IGameEvent updateEnergy = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateEnergy();
				}
			});
		}
	};
	
	/**
	 * Sets the max before the value so the label and bar use the new maximum.
	 */
	IGameEvent updateEndurance = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setStrengthMax(UserStorage.getEnduranceMax());
			setStrength(UserStorage.getEndurance());
		}
	};
	
	IGameEvent updateLevel = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setLevel(UserStorage.getLevel());
		}
	};
	
	IGameEvent updateReputationLevel = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setReputationLevel(UserStorage.getReputationLevel());
		}
	};
	
	IGameEvent updateExp = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setExperience(UserStorage.getExp());
		}
	};
	
	/**
	 * Reads the level and experience inside the same block so the bar's range and the level label
	 * come from one moment.
	 */
	IGameEvent updateEnlightExp = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			Log.d("vvv|userLevelUpEnlight", "onGameEvent updateEnlightExp");
			if(Looper.myLooper() == Looper.getMainLooper()) {
				setEnlightExp((int)UserStorage.getLevelManager().getEnlightExp());
				setEnlightLevel(UserStorage.getLevelManager().getEnlightLevel());
			}else{
				LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setEnlightExp((int)UserStorage.getLevelManager().getEnlightExp());
						setEnlightLevel(UserStorage.getLevelManager().getEnlightLevel());
					}
				});
			}
		}
	};
	
	/**
	 * The next-level threshold goes first so setReputation builds its label with the new maximum.
	 */
	IGameEvent updateReputation = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setReputationNextLevel(UserStorage.getReputationNextLevel());
			setReputation(UserStorage.getReputation());
		}
	};
	
	/**
	 * Runs setMoney and setMoneySerebro on the UI thread; silver comes from the money manager and
	 * is cast to int for display.
	 */
	IGameEvent updateMoney = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			Log.d("StatusPanel|updateMoney", "Looper.myLooper() == Looper.getMainLooper()==" + (Looper.myLooper() == Looper.getMainLooper()));
			if(Looper.myLooper() == Looper.getMainLooper()) {
				setMoney(UserStorage.getMoney());
				setMoneySerebro((int)UserStorage.getMoneyManager().getSerebro());
			}else{
				LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setMoney(UserStorage.getMoney());
						setMoneySerebro((int)UserStorage.getMoneyManager().getSerebro());
					}
				});
			}
		}
	};
	
	IGameEvent updateRealMoney = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setCrystals(UserStorage.getRealMoney());
		}
	};
	
	IGameEvent updateEnergyTimer = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setTime(UserStorage.getEnergyTimer());
		}
	};
	
	IGameEvent updateEnduranceTimer = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setgTime(UserStorage.getEnduranceTimer());
		}
	};
	
	/**
	 * Unlike the other two timers, the seconds come from the energy manager's light-energy
	 * countdown.
	 */
	IGameEvent updateCellarTimer = new IGameEvent(){
		
		@Override
		public void onGameEvent(Events event) {
			setCellarTime(UserStorage.getEnergyManager().getSecondsForNextEnergyLightUp());
		}
	};
	
	/**
	 * Refreshes normal and light energy together; in each pair the max goes first so the bar range
	 * is set before the progress, and both setters may change the add-energy button.
	 */
	public void updateEnergy()
	{
		setEnergyMax(UserStorage.getEnergyMax());
		setEnergy(UserStorage.getEnergy());
		setEnergyLightMax((int)UserStorage.getEnergyManager().getEnergyLightMax());
		setEnergyLight((int)UserStorage.getEnergyManager().getEnergyLight());
		
	}
	
	/**
	 * Sets the value before the max, so the label is correct only after the second call rebuilds
	 * it.
	 */
	public void updateEndurance()
	{
		setStrength(UserStorage.getEndurance());
		setStrengthMax(UserStorage.getEnduranceMax());
	}

	/**
	 * Reacts only to UPDATE_ENERGY and ignores every other event; it runs on the calling thread,
	 * unlike the updateEnergy listener field.
	 */
	@Override
	public void onGameEvent(Events event) {
		if(event == Events.UPDATE_ENERGY)
		{
			this.updateEnergy();
		}
	}
	
	/**
	 * Every tap is ignored while the tutorial is running. The params map is made fresh per tap and
	 * only some branches fill it.
	 */
	@Override
	public void onClick(View v) {
		if (!TutorialManager.getInstance().inTutorial()) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			switch (v.getId())
			{
				case R.id.add_energy:
				case R.id.strength:
					// The energy purchase is checked before the purchase window is tried. If that
					// window closes without a successful purchase, the mini store opens without a
					// preset tab.
					InAppPurchaseManager.getInstance().checkInApp(InAppPurchaseType.ENERGY);
					
					boolean showed = InAppPurchaseManager.getInstance().tryToShowInAppWindow(InAppPurchaseType.ENERGY, new InAppPurchaseManager.IOnCloseInAppListener(){
						@Override
						public void onCloseWindow(boolean success) {
							if(!success){
								DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, null, ShowPolicy.getDefaultEnqueuePolicy());
							}
						}
					});
					// If no purchase window could be shown, the mini store opens straight on the
					// energy tab.
					if (!showed) {
						params.put("tab", ItemTabView.ItemTab.ENERGY);
						DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, params, ShowPolicy.getDefaultEnqueuePolicy());
					}
					break;

				case R.id.button_screenshot:
					if(!TutorialManager.getInstance().inTutorial()){
						GameObjectManager.get().getCurrentMap().makeScreenshot();
					}
					break;

				case R.id.name:
				case R.id.gname:
					// Mode 1 is passed to the register dialog when the player taps either name
					// label.
					params.put("mode", 1);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, params, ShowPolicy.getDefaultEnqueuePolicy());
					break;

				case R.id.avatar:
				case R.id.gavatar:
					// Passes an empty params map.
					SelectAvatarDialog.tryShow(params);
					break;

				case R.id.money:
				case R.id.crystals:
				case R.id.button_1:
				case R.id.button_2:
				case R.id.money_serebro:
				case R.id.crystals_cellar:
				case R.id.button_1_cellar:
				case R.id.button_2_cellar:
					// All money and crystal taps on both the normal and the cellar panels open the
					// same bank window, with no arguments.
					BankWindow.tryShowBankWindow(null);
					break;

				case R.id.touch_energy:
				case R.id.touch_stamina:
					// One handler serves both touch areas; the flag tells the MiniStoreWindow
					// which stat it is for.
					boolean isStamina = (v.getId() == R.id.touch_stamina);
					params.put("isStamina", isStamina);
					// The store window is built here, not by dialog id, so it can close on an
					// outside tap and use the touch show policy.
					MiniStoreWindow storeDialog = new MiniStoreWindow(activity, params);
					storeDialog.setCanceledOnTouchOutside(true);
					DialogManager.getInstance().showDialog(storeDialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					break;

				case R.id.button_settings:
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_SETTINGS, null, ShowPolicy.getDefaultEnqueuePolicy());
					break;
			}
		}
	}
	
	/**
	 * Showing restores the add-energy button from addEnergyVisible. A hidden button is set to
	 * GONE, not INVISIBLE, so setEnergy will not show it again until updateUI resets it. Hiding
	 * also hides the button and the elevator.
	 */
	public void showPanel(boolean show)
	{
		if(show)
		{
			this.panelLayout.setVisibility(View.VISIBLE);
			int visibility = addEnergyVisible ? View.VISIBLE : View.GONE;
			addEnergyButton.setVisibility(visibility);
			this.elevatorController.show();
		}
		else
		{
			this.panelLayout.setVisibility(View.GONE);
			addEnergyButton.setVisibility(View.GONE);
			this.elevatorController.hide();
		}
	}
	
	/**
	 * Toggles only the elevator and leaves the panel and the add-energy button as they are.
	 */
	public void setVisibleElevator(boolean value)
	{
		if (value)
			this.elevatorController.show();
		else
			this.elevatorController.hide();
	}
	
	public ElevatorController getElevatorController()
	{
		return this.elevatorController;
	}
	
	/**
	 * Returns a value and changes no state. Extra full HD is checked first, so a screen matching
	 * both checks gets 280, normal full HD gets 230, and any other screen gets 200.
	 */
	public int setShift()
	{
		int shift = 200;
		if(LiquidStorage.isExtraFullHD())
		{
			shift = 280;
		}
		else if(LiquidStorage.isNormalFullHD())
		{
			shift = 230;
		}
		return shift;
	}
	
	/**
	 * Called when the map type changes. It first resets the button to INVISIBLE so the setters can
	 * toggle it again, swaps the second and third panel sections between their normal and cellar
	 * forms, picks the button art by map and locale, and shows the button when the relevant energy
	 * is 10 or less.
	 */
	public void updateUI(){

		addEnergyButton.setVisibility(View.INVISIBLE);
		
		if(LiquidStorage.isOnCellarMap()){
			LiquidStorage.getActivity().findViewById(R.id.status_panel_2).setVisibility(View.GONE);
			LiquidStorage.getActivity().findViewById(R.id.status_panel_cellar_2).setVisibility(View.VISIBLE);
			LiquidStorage.getActivity().findViewById(R.id.status_panel_3).setVisibility(View.GONE);
			LiquidStorage.getActivity().findViewById(R.id.status_panel_cellar_3).setVisibility(View.VISIBLE);
			if(Lang.getLocale().equals("ru")){
				addEnergyButton.setBackgroundResource(R.drawable.add_energy_light_ru);
			}else{
				addEnergyButton.setBackgroundResource(R.drawable.add_energy_light);
			}
			// Unlike setEnergyLight, this shows the button without checking the room state, and it
			// does not update addEnergyVisible.
			if(energyLightValue <= 10){
				addEnergyButton.setVisibility(View.VISIBLE);
			}
		}else{
			LiquidStorage.getActivity().findViewById(R.id.status_panel_cellar_2).setVisibility(View.GONE);
			LiquidStorage.getActivity().findViewById(R.id.status_panel_2).setVisibility(View.VISIBLE);
			LiquidStorage.getActivity().findViewById(R.id.status_panel_cellar_3).setVisibility(View.GONE);
			LiquidStorage.getActivity().findViewById(R.id.status_panel_3).setVisibility(View.VISIBLE);
			if(Lang.getLocale().equals("ru")){
				addEnergyButton.setBackgroundResource(R.drawable.add_energy_ru);
			}else{
				addEnergyButton.setBackgroundResource(R.drawable.add_energy_en);
			}
			// Uses the normal energy cached by the last setEnergy call; a cellar value of 10 or
			// less no longer counts here.
			if(energyValue <= 10){
				addEnergyButton.setVisibility(View.VISIBLE);
			}
		}
	}


}
