/*
 * Builds the top status bar from four sprite segments laid side by side: avatar, level, name and
 * experience; energy with its refill timer; money and crystals; and settings. Its buttons open the
 * store, bank and settings dialogs. Values are read from UserStorage once, by init at the end of
 * onInit, and again whenever GameEvents fires one of the listener fields registered in the
 * constructor. Several of those listeners have empty bodies, so money and crystals change only
 * when setMoney or setCrystals is called directly. setEnergy divides by energyMax, so the maximum
 * should be stored first. Avatar changes detach the old sprite on the engine's update thread.
 */
package com.elravo.mmandroid.andengine.components;

import android.text.format.DateUtils;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.andengine.textures.MainUI;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;
import java.util.Locale;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseSineOut;

public class StatusPanel extends BaseComponent implements MainUI, IGameEvent {

	private Sprite statusPanel1, statusPanel2, statusPanel3, statusPanel4;
	private Label energyLabel, expLabel, moneyLabel, levelLabel, nameLabel, crystalsLabel;
	private ChangeableText timeLabel;
	private int energyMax = 0, energyValue = 0;
	private int reputationValue, strengthValue;
	private Button addEnergyButton, addMoneyButton, addCrystalsButton, settingsButton;
	private Entity forAvatar;
	private Sprite coverTop, avatar;
	private int currentAvatar = -1;
	private boolean animating = false;
	
	private ProgressBar energyBar, experienceBar; 
	
	/**
	 * The listener fields are assigned by their initializers before this body runs, so none of
	 * them is registered as null. Their handlers write to labels built in onInit, so they should
	 * not fire before onInit has run.
	 */
	public StatusPanel(TexturePackTextureRegionLibrary regionLibrary) {
		super(regionLibrary);
		GameEvents.addListener(GameEvents.Events.UPDATE_ENERGY, updateEnergy);
		GameEvents.addListener(GameEvents.Events.UPDATE_ENDURANCE, updateEndurance);
		
		GameEvents.addListener(GameEvents.Events.UPDATE_LEVEL, updateLevel);
		GameEvents.addListener(GameEvents.Events.UPDATE_REPUTATION_LEVEL, updateReputationLevel);
		GameEvents.addListener(GameEvents.Events.UPDATE_EXP, updateExp);
		
		GameEvents.addListener(GameEvents.Events.UPDATE_REPUTATION, updateReputation);
		GameEvents.addListener(GameEvents.Events.UPDATE_MONEY, updateMoney);
		GameEvents.addListener(GameEvents.Events.UPDATE_REAL_MONEY, updateRealMoney);
		
		GameEvents.addListener(GameEvents.Events.UPDATE_ENERGY_TIMER, updateEnergyTimer);
		GameEvents.addListener(GameEvents.Events.UPDATE_ENDURANCE_TIMER, updateEnduranceTimer);
		
		GameEvents.addListener(GameEvents.Events.UPDATE_NAME, updateName);
	}

	@Override
	protected void onInit() {
		
		statusPanel1 = new Sprite(0, 0, getRegion(STATUS_PANEL_1_ID));
		statusPanel2 = new Sprite(0, 0, getRegion(STATUS_PANEL_2_ID));
		statusPanel3 = new Sprite(0, 0, getRegion(STATUS_PANEL_3_ID));
		statusPanel4 = new Sprite(0, 0, getRegion(STATUS_PANEL_4_ID));

		// Each segment starts at the previous segment's x plus its width, so the four segments
		// touch without gaps.
		statusPanel2.setPosition(statusPanel1.getWidth(), 0);
		statusPanel3.setPosition(statusPanel2.getX()+statusPanel2.getWidth(), 0);
		statusPanel4.setPosition(statusPanel3.getX()+statusPanel3.getWidth(), 0);
		
		// initAddEnergy centres its button using getWidth(), which reads all four segment sprites.
		// It therefore has to run after they are created above.
		initAddEnergy();
		initPanel1();
		initPanel2();
		initPanel3();
		initPanel4();
		
		attachChild(statusPanel1);
		attachChild(statusPanel2);
		attachChild(statusPanel3);
		attachChild(statusPanel4);
		
		// Runs last because it fills every label and bar created by the panel initializers.
		init();
	}
	
	private void initAddEnergy() {
		
		String localeCode = Locale.getDefault().getLanguage();
		
		TextureRegion region = null;
		// A Russian device language selects a separate texture region for the button; every other
		// language uses the default one.
		if (localeCode.equalsIgnoreCase("ru")) {
			region = getRegion(BT_ADD_ENERGY_RU_ID);
		} else {
			region = getRegion(BT_ADD_ENERGY_ID);
		}
		
		addEnergyButton = new Button(region, null);       
		// Centred horizontally over the whole bar, whose width is the sum of the four segments.
		addEnergyButton.setPosition(getWidth()*0.5f-addEnergyButton.getWidth()*0.5f, 0f);
        
		addEnergyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InAppPurchaseManager.getInstance().checkInApp(InAppPurchaseManager.InAppPurchaseType.ENERGY);
				// If the in-app window can be shown, closing it without a restore opens the mini
				// store with no tab chosen. If it cannot be shown, the branch below opens the mini
				// store on the energy tab instead.
				boolean canShowInAppWindow = InAppPurchaseManager.getInstance().tryToShowInAppWindow(InAppPurchaseManager.InAppPurchaseType.ENERGY, new InAppPurchaseManager.IOnCloseInAppListener() {

					@Override
					public void onCloseWindow(boolean restore) {
						if (!restore) {
							DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
						}
					}

				});
				if (!canShowInAppWindow) {
					HashMap<String, Object> params = new HashMap<String, Object>();
	        		params.put("tab", ItemTabView.ItemTab.ENERGY);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, params, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			}
		});
		
		attachChild(addEnergyButton);		
		addTouchableObject(addEnergyButton);
	}
	
	private void initPanel1() {
		// An empty container at a fixed offset, so setAvatar can swap avatar sprites without
		// positioning each one.
		forAvatar = new Entity(42, 14);
		statusPanel1.attachChild(forAvatar);
		
		// Attached after forAvatar, so it is drawn over the avatar as a frame.
		coverTop = new Sprite(39, 10, getRegion(COVER_TOP_ID));
		statusPanel1.attachChild(coverTop);
		
		levelLabel = new Label(119, 24, LiquidStorage.getMapActivity().mFontSerif12, "9999", 4);
		statusPanel1.attachChild(levelLabel);				
		
		nameLabel = new Label(215, 18, LiquidStorage.getMapActivity().mFontSerif12, "9999", 20);  
		nameLabel.setColor(0f, 0f, 0f);
		statusPanel1.attachChild(nameLabel);				
		
		experienceBar = new ProgressBar(139, 38, getRegion(EXP_BAR_ID));
		// Placeholder fill; init replaces it with the player's real experience.
		experienceBar.setProcentProgress(50);
		statusPanel1.attachChild(experienceBar);		
		
		expLabel = new Label(215, 47, LiquidStorage.getMapActivity().mFontSerif12, "9999", 20);  
		expLabel.setColor(255f/255f, 255f/255f, 0.63f);
		statusPanel1.attachChild(expLabel);				
	}
	
	private void initPanel2() {
		energyLabel = new Label(90, 22, LiquidStorage.getMapActivity().mFontSerif12, "9999", 20);
		energyLabel.setColor(184f/255f, 209f/255f, 140f/255f); 		
		statusPanel2.attachChild(energyLabel);
		
		energyBar = new ProgressBar(19, 38, getRegion(ENERGY_BAR_ID));
		energyBar.setProcentProgress(50);
		statusPanel2.attachChild(energyBar);
		
		// A capacity of 10 characters holds the eight-character "00:00:00" string that setTime
		// always produces.
		timeLabel = new ChangeableText(43, 51, LiquidStorage.getMapActivity().mFont, "00:00:00", 10);
		timeLabel.setColor(132f/255f, 161f/255f, 105f/255f);
		statusPanel2.attachChild(timeLabel);
	}
	
	private void initPanel3() {
		moneyLabel = new Label(142, 23, LiquidStorage.getMapActivity().mFontSerif12, "9999", 15);
		moneyLabel.setAlign(HorizontalAlign.RIGHT);
		moneyLabel.setColor(252f/255f, 226f/255f, 142f/255f);
		statusPanel3.attachChild(moneyLabel);		
		
		crystalsLabel = new Label(132, 50, LiquidStorage.getMapActivity().mFontSerif12, "9999", 15);
		crystalsLabel.setAlign(HorizontalAlign.RIGHT);
		crystalsLabel.setColor(252f/255f, 226f/255f, 142f/255f);
		statusPanel3.attachChild(crystalsLabel);		
		
		
		addMoneyButton = new Button(getRegion(BT_PLUS_ID), null);       
		addMoneyButton.setPosition(158, 3);
		statusPanel3.attachChild(addMoneyButton);		
		
		addCrystalsButton = new Button(getRegion(BT_PLUS_ID), null);       
		addCrystalsButton.setPosition(147, 36);
		statusPanel3.attachChild(addCrystalsButton);		
		
		// Both plus buttons share this listener, so each one opens the bank window.
		View.OnClickListener listenerAdd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BankWindow.tryShowBankWindow(null);					
			}
		};
		
		addMoneyButton.setOnClickListener(listenerAdd);
		addCrystalsButton.setOnClickListener(listenerAdd);
		
		addTouchableObject(addMoneyButton);		
		addTouchableObject(addCrystalsButton);		
	}
	
	private void initPanel4() {
		settingsButton = new Button(getRegion(BT_SETTINGS_ID), getRegion(BT_SETTINGS_PRESSED_ID), null);       
		settingsButton.setPosition(5, 3);		        
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_SETTINGS, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
			}
		});
		statusPanel4.attachChild(settingsButton);	
		
		addTouchableObject(settingsButton);
	}
	
	private void init() {
		 
		setExperience(UserStorage.getExp());
		 
		setEnergyMax(UserStorage.getEnergyMax());
		setEnergy(UserStorage.getEnergy());
		
		setName(UserStorage.getName()); 
		setLevel(UserStorage.getLevel()); 
		
		setMoney(UserStorage.getMoney());
		setCrystals(UserStorage.getRealMoney());
		
		setAvatar(UserStorage.getAvatarResourceId());
		 
	}
	
	public void setMoney(int value) {  
		moneyLabel.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
	}
	
	public void setCrystals(int value) {  
		crystalsLabel.setText(MiscFuncs.separateDigitGroups(String.valueOf(value)));
	} 
	
	public void setExperience(int value) {
		
		// The bar shows progress inside the current level only. The level starts at the threshold
		// of the previous level, or at 0 for level 1, and ends at the threshold of the current
		// level.
		int startCurrentLevel = 0;
		
		if (UserStorage.getLevel()==1) {
			startCurrentLevel = 0;
    	} else {			 
    		startCurrentLevel = LevelData.get_exp_on_level(UserStorage.getLevel()-1);					
			 
    	}		    			
    	int startNextLevel = LevelData.get_exp_on_level(UserStorage.getLevel());
    	int currExp = value - startCurrentLevel;
    	int maxExp = startNextLevel-startCurrentLevel;    	
    	
    	// If get_exp_on_level gives 100 for level 2 and 250 for level 3, a level 3 player with 175
    	// gets currExp 75 and maxExp 150, so the bar is at 50%. The label shows "175/250".
    	experienceBar.setProcentProgress(Math.round(currExp/(float)maxExp*100f));
    	expLabel.setText(value +"/" +startNextLevel);
		 
	}
	
	public void setEnergyMax(int value) {
		// Only the text is refreshed here; the bar's percentage is recomputed only in setEnergy.
		energyMax = value;		
		energyLabel.setText(energyValue + "/" + value);
	}
	
	public void setEnergy(int value) {
		energyValue = value;		
		// Uses whatever energyMax is stored at this moment. For example, 15 of 60 gives
		// Math.round(25.0) = 25%.
		energyBar.setProcentProgress(Math.round(value/(float)energyMax*100f));
	    energyLabel.setText(energyValue + "/" + energyMax);
	    
	    // slide the "add energy" button in when energy runs low
	    if (!animating && energyValue<=10 && !addEnergyButton.isVisible() && LiquidStorage.currentState!=LiquidStorage.STATES.ON_ROOM && LiquidStorage.TEST_ANDENGINE_UI) {
	    	
	    	// The flag blocks a second slide-in while this one is still moving; onModifierFinished
	    	// clears it.
	    	animating = true;

	    	addEnergyButton.setVisible(true);
	    	addEnergyButton.setPosition(addEnergyButton.getX(), -30f);
	    	// Moves the button from y = -30 to y = 60 over 0.6 seconds, easing out with a sine
	    	// curve.
	    	addEnergyButton.registerEntityModifier(new MoveYModifier(0.6f, -30, 60, new ModifierListener() {				
				@Override
				public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
					animating = false;
				}					
			}, EaseSineOut.getInstance()));
	    }
	    
	    // Above 10 energy the button is hidden at once, with no slide-out animation.
	    if (energyValue>10 && addEnergyButton.isVisible()) {
	    	addEnergyButton.setVisible(false);
	    }
	}

	public void setName(String userName) {
		nameLabel.setText(userName);
	}
	
	public void setLevel(int value) {
		levelLabel.setText(String.valueOf(value));
	}
		
	public void setTime(int seconds) {
		
		// right-align the formatted elapsed time inside the "00:00:00" pattern
		StringBuilder pattern = new StringBuilder("00:00:00");	
	    // formatElapsedTime gives "MM:SS" below an hour and "H:MM:SS" from an hour on. Reversing
	    // both strings lets the shorter text overwrite the right end of the pattern. For 65
	    // seconds, "01:05" reversed is "50:10"; it replaces the first five characters of
	    // "00:00:00" to give "50:10:00", which reverses back to "00:01:05".
	    StringBuilder t = new StringBuilder(DateUtils.formatElapsedTime(seconds));	
	    t.reverse();	
	    pattern.replace(0, t.length(), t.toString());	
	    pattern.reverse();	
	    timeLabel.setText(pattern.toString());
		
	}
	 
	@Override
	public float getWidth() {
		// The full bar width; initAddEnergy uses it to centre its button.
		return statusPanel1.getWidth()+statusPanel2.getWidth()+statusPanel3.getWidth()+statusPanel4.getWidth();
	}
 

	@Override
	public float getHeight() {
		// Only the first segment's height is reported.
		return statusPanel1.getHeight();
	}

 
	IGameEvent updateEnergy = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			// Stores the maximum before setEnergy reads it, so the bar percentage uses the new
			// maximum.
			setEnergyMax(UserStorage.getEnergyMax());
			setEnergy(UserStorage.getEnergy());
		}
	};
	
	/**
	 * Registered for UPDATE_ENDURANCE but has no body, so those events change nothing here.
	 */
	IGameEvent updateEndurance = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			
		}
	}; 
	
	
	IGameEvent updateLevel = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			setLevel(UserStorage.getLevel());
		}
	};
	
	IGameEvent updateReputationLevel = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			
		}
	};
	
	IGameEvent updateExp = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			setExperience(UserStorage.getExp());
		}
	};
	
	IGameEvent updateReputation = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			
		}
	};
	
	/**
	 * Empty body, so UPDATE_MONEY events leave the money label unchanged. The same holds for real
	 * money below.
	 */
	IGameEvent updateMoney = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			
		}
	};
	
	IGameEvent updateRealMoney = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			
		}
	};
	
	IGameEvent updateEnergyTimer = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			// The timer value from UserStorage is passed to setTime as a count of seconds.
			setTime(UserStorage.getEnergyTimer());
		}
	};
	
	IGameEvent updateEnduranceTimer = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			
		}
	};
	
	IGameEvent updateName = new IGameEvent() {

		@Override
		public void onGameEvent(GameEvents.Events eventType) {
			nameLabel.setText(UserStorage.getName());
			// Both the name and the avatar are refreshed; setAvatar returns early when the avatar
			// has not changed.
			setAvatar(UserStorage.getAvatarResourceId());			
		}
	};

	public void updateEnergy() {
		// setEnergy runs first here, so the bar uses the maximum stored before this call. The
		// label then picks up the new maximum from setEnergyMax.
		setEnergy(UserStorage.getEnergy());
		setEnergyMax(UserStorage.getEnergyMax());
	}

	public void updateEndurance() {
		
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {

		// Only UPDATE_ENERGY is handled; any other event type is ignored.
		if (eventType==GameEvents.Events.UPDATE_ENERGY) {
			updateEnergy();
		}
		
	} 
	
	private void setAvatar(int resId) {  
		 
		 // Any resource id that matches none of the cases falls back to the first avatar region.
		 int newAvatarId = AVA_0_ID;
		 
		 switch(resId) {
		 
			 case R.drawable.ava_0: {
				 newAvatarId = AVA_0_ID;
				 break;
			 }
			 case R.drawable.ava_1: {
				 newAvatarId = AVA_1_ID;
				 break;
			 }
			 case R.drawable.ava_2: {
				 newAvatarId = AVA_2_ID;
				 break;
			 }
			 case R.drawable.ava_3: {
				 newAvatarId = AVA_3_ID;
				 break;
			 }
			 case R.drawable.ava_4: {
				 newAvatarId = AVA_4_ID;
				 break;
			 }
			 case R.drawable.ava_5: {
				 newAvatarId = AVA_5_ID;
				 break;
			 }
			 case R.drawable.ava_6: {
				 newAvatarId = AVA_6_ID;
				 break;
			 }
			 case R.drawable.ava_7: {
				 newAvatarId = AVA_7_ID;
				 break;
			 }
			 case R.drawable.ava_8: {
				 newAvatarId = AVA_8_ID;
				 break;
			 }		    	
		 }
		 
		 // currentAvatar starts at -1, so the first call always builds a sprite. Later calls with
		 // the same avatar return without changing anything.
		 if (currentAvatar==newAvatarId) {
			 return;
		 }
		    	
		 // The old sprite is hidden immediately, but it is detached from the scene graph later, on
		 // the engine's update thread rather than the calling thread.
		 if (avatar!=null && avatar.hasParent()) {
			 avatar.setVisible(false);
			 final Sprite oldAvatar = avatar;
			 GameObjectManager.get().getEngine().runOnUpdateThread(new Runnable() {

				@Override
				public void run() {					
					oldAvatar.detachSelf();					
				}
			});
			 
		 } 
		 // A fresh sprite placed at the origin of the forAvatar container, which supplies its
		 // position inside the first segment.
		 avatar = new Sprite(0, 0, getRegion(newAvatarId));
		 forAvatar.attachChild(avatar);
		 
		 currentAvatar = newAvatarId;	
	}

}
