/*
 * A shelf view for one collection set, made of five item cells, an artifact cell, a needs row and
 * a charge activator. unpack fills it from a SetData and sets the activator's state from the set's
 * status. onClick either opens BuyPrerequisiteWindow or asks the parent callback to charge the
 * set. The parent is then expected to call onChargeSet, which runs SetCommand.set_charge, plays
 * the animation and sound, and applies the returned bonus through animationCallback.
 * setNotifyCallback and unpack must both run before clicks, update or onChargeSet, since these
 * read parentCallback and mData.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.SetCommand;
import com.elravo.mmandroid.components.CollectionsWindow.NotifyCallback;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.managers.SoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CollectionsSet extends FrameLayout implements OnClickListener
{		
	/**
	 * This flag is static and shared by every set. A charge click clears it, and this class never
	 * sets it back to true.
	 */
	public static boolean isEnableActivator = true;	
	
	private ImageView mBackground;
	private ImageView mCollectionGathered;
	private TextView mName;	
	private TextView mDescription;
	public CollectionsItem mArtifact;	
	
	private CollectionsNeeds mNeeds;
	private Button mNeedsButton;
	private CollectionsActivator mChargeButton;
	/**
	 * These are the five cells item1 to item5 in layout order; unpack fills them by index.
	 */
	private List<CollectionsItem> mItems = new LinkedList<CollectionsItem>();	
	
	/**
	 * This holds the set most recently passed to unpack. Its id drives onClick and onChargeSet.
	 */
	private SetData mData;	
	private NotifyCallback parentCallback;
	
	public CollectionsSet(Context context) 
	{
		super(context);
		init(context);
	}
	
	/**
	 * Applies the map returned by set_charge. It adds the contents to the inventory and checks for
	 * a level-up, then credits money entries by type (1 through addMoney, 2 through addRealMoney,
	 * 3 not credited) and finally applies any levelup data. A null result only logs.
	 */
	private void animationCallback(HashMap<String, Object> result)
	{
		if (result != null)
		{
			new InventoryCollection(result).addToInventory(false);
			UserStorage.checkLevelUp(result);
			//Money
			if(result.containsKey("money")){
				ArrayList<LevelUpCommand.MoneyData> mdArr = (ArrayList<LevelUpCommand.MoneyData>) result.get("money");
				Iterator<LevelUpCommand.MoneyData> iterData = mdArr.iterator();
				while(iterData.hasNext()){
					LevelUpCommand.MoneyData md = iterData.next();
					if(md.moneyType == 1){
						UserStorage.addMoney(md.amount);
					}
					else if(md.moneyType == 2){
						UserStorage.addRealMoney(md.amount);
					}
					else if(md.moneyType == 3){
						// this money type is not credited here
					}
				}				
				result.remove("money");
			}
			
			LevelUpCommand.LevelUpData data = (LevelUpCommand.LevelUpData) result.get("levelup");
			if(data != null) {
				// An enlight level-up is handled by the level manager; otherwise experience is set
				// to new_exp.
				if(data.isEnlight)
				{
					UserStorage.getLevelManager().updateEnlight();
				}
				else
				{
					UserStorage.setExp(data.new_exp);
				}
			}			
		}
		
		Log.d("Collections", "charged");
	}
	
	private void init(Context context)
	{
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		layoutInflater.inflate(R.layout.collections_set, this);
		
		mItems.add((CollectionsItem)findViewById(R.id.item1));
		mItems.add((CollectionsItem)findViewById(R.id.item2));
		mItems.add((CollectionsItem)findViewById(R.id.item3));
		mItems.add((CollectionsItem)findViewById(R.id.item4));
		mItems.add((CollectionsItem)findViewById(R.id.item5));
		
		mBackground = (ImageView)findViewById(R.id.collections_set_bkg);
		mCollectionGathered = (ImageView)findViewById(R.id.collection_gathered);
		
		mName = (TextView)findViewById(R.id.collection_name);
		mName.setTypeface(MapActivity.fgDemiCond);
		
		mDescription = (TextView)findViewById(R.id.bonuses);
		mDescription.setTypeface(MapActivity.fgDemiCond);
		
		mArtifact = (CollectionsItem)findViewById(R.id.artifact);
		
		mNeeds = (CollectionsNeeds)findViewById(R.id.needs);
		mNeedsButton = (Button)findViewById(R.id.needs_button);
		mNeedsButton.setOnClickListener(this);
		mChargeButton = (CollectionsActivator)findViewById(R.id.charge_button);
		// Activator clicks arrive in onClick under the id charge_onclick_bttn, not charge_button.
		mChargeButton.setOnClickListener(this);
		mChargeButton.setText(Lang.text("collection.charge"));
	}
	
	public void unpack(final SetData data)
	{
		mChargeButton.setText(Lang.text("collection.charge"));
		
		// Type 2 takes the alternate shelf bitmap, and every other type takes the default one.
		if (data.typeId == 2) mBackground.setImageBitmap(CollectionsWindow.getShelfBitmap(true));
		else mBackground.setImageBitmap(CollectionsWindow.getShelfBitmap(false));
		
		mData = data;
		
		int i = 0;
		
		// i indexes mItems, so a set is expected to list at most five artikuls.
		for (Integer artikulId : data.getArtikuls())
		{			
			mItems.get(i++).setData(ArtikulStorage.getArtikul(artikulId), false);
		}
		
		String titleString = Lang.text(data.title);
		// Long titles shrink: a 31-character title is drawn at 16px, while one of 30 characters
		// stays at 18px. Descriptions over 60 characters drop from 12px to 10px in the same way.
		if(titleString.length()>30){
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		} else {
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		}
		mName.setText(titleString);		
		String descrText = Lang.text(data.description);
		mDescription.setText(descrText);
		if(descrText.length()>60){
			mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
		} else {
			mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
		}
		
		mArtifact.setData(ArtikulStorage.getArtikul(data.artifactArtikulId), true);		
		
		mNeeds.unpack(data.needs);		
		
		// The activator and the gathered mark are reset before the status switch, because this
		// view may still carry the state of a previously shown set.
		mChargeButton.setEnabledActivator(false);
		mChargeButton.setTimeExpire(0);						
		mChargeButton.setNeedPrereq(false);

		mCollectionGathered.setVisibility(View.INVISIBLE);
		
		boolean visible = true;
		
		if (LiquidStorage.isOtherPlayer()) visible = false;
		
		// Status 1 enables the activator but routes clicks through the prerequisite window, and
		// status 2 enables a direct charge. Status 3 starts a countdown from the artifact's expire
		// time, which assumes the artifact is in the inventory. Any other status leaves the
		// activator disabled.
		switch (data.getStatus())
		{
			case 1:
				mChargeButton.setEnabledActivator(true);					
				mChargeButton.setNeedPrereq(true);					
				mCollectionGathered.setVisibility(visible == true ? View.VISIBLE : View.INVISIBLE);
				// When Lang.code is 2 the English "gathered" image replaces the layout's image.
				if (Lang.code == 2) mCollectionGathered.setImageResource(R.drawable.collection_gathered_en);
				break;
			
			case 2:						
				mChargeButton.setEnabledActivator(true);
				mCollectionGathered.setVisibility(visible == true ? View.VISIBLE : View.INVISIBLE);
				if (Lang.code == 2) mCollectionGathered.setImageResource(R.drawable.collection_gathered_en);
				break;
				
			case 3:
				mChargeButton.setTimeExpire(InventoryStorage.getItem(data.artifactArtikulId).expire());
				break;
				
			default:
				mChargeButton.setEnabledActivator(false);
				break;
		}		
		
		// This override runs last, so another player's set is never chargeable whatever its
		// status.
		if (LiquidStorage.isOtherPlayer())
		{
			mChargeButton.setEnabledActivator(false);
		}
	}
	
	public void update()
	{	
		// The method does nothing while the expire time is 0, which unpack sets for every status
		// except 3.
		if(mChargeButton.getTimeExpire() == 0) return;
		
		// When the activator's update returns true, the parent is told to refresh its data.
		if (mChargeButton.update())
		{			
			parentCallback.notifyDataset();
		}		
	}
	
	@Override
	public void onClick(View v) 
	{
		final int setid = this.mData.id;
		switch (v.getId()) 
		{
			// For the player's own set, the buy-prerequisite window opens. Its collect hook asks
			// the parent to charge this set, and its double-collect hook makes the charge button
			// unclickable.
			case R.id.needs_button:
				if (LiquidStorage.isOtherPlayer() == false)
				{
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("data", mData);
					options.put("assembleListener", new BuyPrerequisiteWindow.OnCollectItemListener() {
						
						@Override
						public void onCollectItem() {
							parentCallback.chargeSet(setid);							
						}

						@Override
						public void onBlockDubleCollect() {
							mChargeButton.setClickable(false);							
						}
						
					});
					BuyPrerequisiteWindow.tryShowWindow(options);
				}
				break;
			
			case R.id.charge_onclick_bttn:				
				// Both the clicked view's enabled state and the shared static flag must allow the
				// charge.
				if (v.isEnabled() && isEnableActivator)
				{
					// A set that still needs its prerequisite opens the window instead of
					// charging. The break leaves the switch with isEnableActivator still true.
					if (mChargeButton.isNeedPrereq){
						HashMap<String, Object> options = new HashMap<String, Object>();
						options.put("data", mData);
						options.put("assembleListener", new BuyPrerequisiteWindow.OnCollectItemListener() {
							
							@Override
							public void onCollectItem() {
								parentCallback.chargeSet(setid);							
							}

							@Override
							public void onBlockDubleCollect() {
								mChargeButton.setClickable(false);							
							}
							
						});
						BuyPrerequisiteWindow.tryShowWindow(options);
						break;
					}
					
					// The shared flag and the button are locked before the parent is asked to
					// charge, so a second tap cannot start another charge.
					isEnableActivator = false;
					
					mChargeButton.setClickable(false);									
					
					parentCallback.chargeSet(setid);
				}
				break;			
		}
		
	}	
	
	/**
	 * This method can be called with any set id, and only the set whose id matches acts. In that
	 * case it records the achievement, starts the animation, plays the sound, runs set_charge,
	 * dispatches BOSS_WND_UPDATE and applies the bonus, in that order.
	 */
	public void onChargeSet(int setId){
		if(this.mData.id == setId){
			Log.i("CollectionsSet|onChargeSet", "Collection set id = "+setId);
			AchievCommand.checkAchiev(AchievGoalData.GoalTypes.SET_CHARGE.value,"",1);
			
			this.mChargeButton.playAnimation(parentCallback);
			
			SoundManager.playFX("Music_Charge_collection");
			
			HashMap<String, Object> bonus = SetCommand.set_charge(mData.id);
			
			GameEvents.dispatchEvent(GameEvents.Events.BOSS_WND_UPDATE);
			
	        // The bonus is applied right after the animation starts, not from the animation
	        // itself.
	        animationCallback(bonus);  
		}
	}

	/**
	 * This must be called before update, onClick or onChargeSet, which all use parentCallback.
	 */
	public void setNotifyCallback(NotifyCallback notifyCallback){
		parentCallback = notifyCallback;
	}
	
}
