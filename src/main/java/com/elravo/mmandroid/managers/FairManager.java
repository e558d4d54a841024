/*
 * Runs the fair (tent) cycle from one stored timestamp, the SKILL_TENT_TIME_OPEN skill. The fair
 * counts as open for 3 days after that moment, and a new one starts once 17 days have passed. The
 * constructor loads the timestamp and, if the tent was ever built, calls checkFair. checkFair
 * either restarts the cycle through openFair and resetItemsCount, or arms a once-a-second engine
 * timer. That timer calls closeFair as soon as the 3-day window has ended, adding the next tent
 * artefact to the map and removing itself. The class also handles the flower and lamp items, which
 * grant wish-list artikuls and consume the used item.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MiniShopItemData;
import com.elravo.mmandroid.data.MiniShopItemStorage;
import com.elravo.mmandroid.data.WishListData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.UserBuyData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

public class FairManager {

	/**
	 * Mini-shop id whose items have their bought counts reset when a new fair starts.
	 */
	public static final int FAIR_SHOP_ID = 6;
	
	
	
	
	/**
	 * Created on the first call to get(), and creation runs the constructor, so that first call
	 * may already restart the fair or arm the timer.
	 */
	private static FairManager instance;
	public static FairManager get(){
		if(instance==null){
			instance = new FairManager();
		}
		return instance;
	}
	
	
	/**
	 * Moment the current fair opened, in the units of MiscFuncs.getSystemTime. A value of 0 means
	 * the tent was never built, and it turns off every timing check.
	 */
	private long fairOpenedTime = 0;
	/**
	 * Engine update handler while a close is pending, or null otherwise; the null check in
	 * registerTimer keeps at most one registered.
	 */
	private TimerHandler checkTimer = null;
    private FairManager(){
    	UserSkillData skill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("SKILL_TENT_TIME_OPEN");
    	if(skill!=null)
    		fairOpenedTime = skill.value;
    	if(wasBuilded()){
    		checkFair();
    	}
    }
    
    
    private void registerTimer(){
    	if(checkTimer==null){
			// Fires every 1.0 seconds on the engine until it unregisters itself.
			checkTimer = new TimerHandler(1.0f, true, new ITimerCallback(){
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					// Checked again because the callback can still run once after the handler was
					// cleared.
					if(checkTimer!=null){
						if( wasBuilded() && !isFairOpen() ){
							// The timer is unregistered and cleared before closeFair runs, so each
							// armed timer closes the fair only once.
							GameObjectManager.get().getEngine().unregisterUpdateHandler(checkTimer);
							checkTimer = null;
							
							closeFair();
						}
					}
				}
			});
			GameObjectManager.get().getEngine().registerUpdateHandler(checkTimer);
		}
    }
    
    
    /**
     * Any exception in these steps, for example when no next tent artefact is found, is printed
     * and swallowed, so the later steps are skipped and no event is sent.
     */
    public void closeFair(){
    	try{
	    	//close fair
	    	MapArtefactData newArt = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild("tent");
			// Places the artefact at coordinates 0,0 with its own level, then records it as
			// completed and refreshes the controllers created for it.
			MapArtefactData.MapArtefactStorage.get().addMapArtefactToMap(newArt.id, newArt.code, newArt.objectLevel, 0, 0);
			UserEventData.UserEventStorage.get().mapObjectComplete(newArt.id, newArt.objectLevel, 0);
			MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnCreate(newArt);
			
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
    
    /**
     * Steps back the tent state: it drops the user record for the next tent artefact, lowers that
     * code's completed level by one, then clears and rebuilds the controllers by level.
     */
    public void reopenFair(){
    	//open fair
		MapArtefactData mat = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild("tent");
		int id = mat.id;
		UserMapArtefactData oldUmad = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(UserMapArtefactData.UserMapArtefactStorage.INDEX_MAP_OBJECT_ID, id);
		if(oldUmad!=null)
			UserMapArtefactData.UserMapArtefactStorage.get().removeObject(oldUmad);
		// completeMapArts is keyed by artefact code; a missing entry leaves the levels unchanged.
		MapArtefactInfo past_art_info = MapArtefactData.MapArtefactStorage.completeMapArts.get(mat.code);
		if(past_art_info!=null){
			past_art_info.objectLevel--;
			MapArtefactData.MapArtefactStorage.completeMapArts.put(mat.code, past_art_info);
		}
		
		MapArtefactData.MapArtefactStorage.cleanControllersByCode(mat);
		MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
    }
    
    public void openFair(){
    	
    	// Saving the timestamp as a skill is what lets the constructor restore the cycle on the
    	// next launch.
    	fairOpenedTime = MiscFuncs.getSystemTime();
    	UserSkillData.UserSkillStorage.get().saveSkill("SKILL_TENT_TIME_OPEN", fairOpenedTime);
    	
    	registerTimer();
    
    }
    
    /**
     * Open only strictly between the stored moment and 3 days after it, so both edges and a 0
     * timestamp give false. Example: opened at T, now T+1 day gives true, while now T+3 days gives
     * false.
     */
    public boolean isFairOpen(){
    	boolean result = false;
    	if(fairOpenedTime!=0){
    		long time = MiscFuncs.getSystemTime();
    		if(time>fairOpenedTime && time<(fairOpenedTime+MiscFuncs.TimeUnit.DAYS.getSeconds(3))){
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * Does nothing until the tent was built. At or after 17 days the cycle restarts with a fresh
     * timestamp and reset shop counts. Otherwise the timer is armed, and it closes the fair within
     * a second if the 3-day window is already over.
     */
    public void checkFair(){
    	if(fairOpenedTime!=0){
    		long time = MiscFuncs.getSystemTime();
    		if(time>=(fairOpenedTime+MiscFuncs.TimeUnit.DAYS.getSeconds(17))){
    			openFair();
    			resetItemsCount();
    		}else{
    			registerTimer();
    		}
    	}
    }
    
    /**
     * Only a positive timestamp counts as built.
     */
    public boolean wasBuilded(){
    	return fairOpenedTime>0;
    }

    //flower
    public void wonderFlowerUse(InventoryData data) {
    	// Requires a non-empty wish list made only of collection items, action collection items or
    	// collection requisites. An exception while looking up an entry also counts as a mismatch.
    	boolean check = false;
    	if(WishListData.getInstance().artikulIds.size()>=1){
    		check = true;
    	}
    	if(check) {
    		for (Integer id : WishListData.getInstance().artikulIds) {
    			try {
    				int typeId = ArtikulStorage.getArtikul(id).typeId;
    				if(!(typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_ITEM ||
    						typeId == ArtikulStorage.ARTIFACT_TYPE_ACTION_COLLECTION_ITEM ||
    						typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_REQUISITE)) {
    					check = false;
    					break;
    				}

    			} catch(Exception e) {
    				e.printStackTrace();
    				check=false;
    			}
    		}
    	}
    	// On a mismatch, a message box explains the rule, and closing it opens the collections
    	// window flagged from_lamp.
    	if(!check) {
    		new MessageBox.Builder(LiquidStorage.getCurrentActivity())
    		.setMessage(Lang.text("flower.message"))
    		.setMessageColor(R.color.black)
    		.setTitle(Lang.text("lamp.title"))
    		.setImagePath("gfx/images/data/npc/NPC_Hasan.png")
    		.setListener(new MessageBox.MessageBoxListener(){
    			@Override
    			public void onClose(int button) {
    				HashMap<String, Object> params=  new HashMap<String, Object>();
    				params.put("from_lamp", true);
    				CollectionsWindow dialogCollections = new CollectionsWindow(LiquidStorage.getActivity(), params);
    				DialogManager.getInstance().showDialog(dialogCollections, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
    			}
    		}).show();
    	} else {
    		// Each wish-list title is appended under the prompt on its own line.
    		String description =Lang.text("Flower.message2");
    		for (Integer id : WishListData.getInstance().artikulIds) {
    			description += "\n" + Lang.text(ArtikulStorage.getArtikul(id).title);
    		}
    		DialogManager.showConfirmDialog(Lang.text("lamp.title2"), description,
    				"NPC_Hasan.png", new ConfirmWindow.OnConfirmListener(){

    					@Override
    					public void onRedButtonClick() {
    						HashMap<String, Object> params=  new HashMap<String, Object>();
    						params.put("from_lamp", true);
    						CollectionsWindow dialogCollections = new CollectionsWindow(LiquidStorage.getActivity(), params);
    						DialogManager.getInstance().showDialog(dialogCollections, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
    					}

    					@Override
    					public void onBlueButtonClick() {
    						// Grants one random wish-list artikul; with 3 entries, nextInt(3)
    						// picks index 0, 1 or 2.
    						Random rand = new Random();
    						int index = rand.nextInt(WishListData.getInstance().artikulIds.size());
    						int artikul_id = WishListData.getInstance().artikulIds.get(index);
    						HashMap<String, Object> conf = new HashMap<String, Object>();
    						conf.put("artifacts_add", Artifact.artifact_create(artikul_id, 1));
    						InventoryCollection ic = new InventoryCollection(conf);
    						ic.addToInventory(false);
    						MapDropItemManager.addArtikul(artikul_id);
    						// The whole list is cleared and saved even though only one entry was
    						// granted.
    						WishListData.getInstance().artikulIds.clear();
    						WishListData.getInstance().save();
    						HashMap<String, Object> delart = new HashMap<String, Object>();
    						// Consumes one of the used item; the removal is applied to the
    						// inventory only when artifact_remove returned non-null.
    						delart.put("artifacts_del", Artifact.artifact_remove(data.artikulId, 1, 0));
    						if(delart.get("artifacts_del")!=null){
    							InventoryCollection ic2 = new InventoryCollection(delart);
    							ic2.addToInventory(true);
    						}
    					}});
    	}
    }


	/**
	 * Works like wonderFlowerUse, but needs exactly 5 wish-list entries, all collection or action
	 * collection items. On the blue button it grants one of each entry rather than one at random.
	 */
	public void lampGenieUse(InventoryData data) {
		boolean check = false;

		if(WishListData.getInstance().artikulIds.size()==5) {
			check = true;
		}
		if(check) {
			for (Integer id : WishListData.getInstance().artikulIds) {
				try {
					int typeId = ArtikulStorage.getArtikul(id).typeId;
					if(!(typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_ITEM ||
							typeId == ArtikulStorage.ARTIFACT_TYPE_ACTION_COLLECTION_ITEM)) {
						check = false;
						break;
					}

				} catch(Exception e) {
					e.printStackTrace();
					check=false;
				}
			}
		}
		if(!check) {
			new MessageBox.Builder(LiquidStorage.getCurrentActivity())
			.setMessage(Lang.text("lamp.message"))
			.setMessageColor(R.color.black)
			.setTitle(Lang.text("lamp.title"))
			.setImagePath("gfx/images/data/npc/NPC_Hasan.png")
			.setListener(new MessageBox.MessageBoxListener(){
				@Override
				public void onClose(int button) {

					HashMap<String, Object> params=  new HashMap<String, Object>();
					params.put("from_lamp", true);
					CollectionsWindow dialogCollections = new CollectionsWindow(LiquidStorage.getActivity(), params);
					DialogManager.getInstance().showDialog(dialogCollections, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			}).show();
		} else {
			String description =Lang.text("lamp.message2");
			for (Integer id : WishListData.getInstance().artikulIds) {
				description += "\n" + Lang.text(ArtikulStorage.getArtikul(id).title);
			}
			DialogManager.showConfirmDialog(Lang.text("lamp.title2"), description,
					"Mns_Hasan.png", new ConfirmWindow.OnConfirmListener(){

						@Override
						public void onRedButtonClick() {
							HashMap<String, Object> params=  new HashMap<String, Object>();
							params.put("from_lamp", true);
							CollectionsWindow dialogCollections = new CollectionsWindow(LiquidStorage.getActivity(), params);
							DialogManager.getInstance().showDialog(dialogCollections, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
						}

						@Override
						public void onBlueButtonClick() {
							for (Integer id : WishListData.getInstance().artikulIds) {
								HashMap<String, Object> conf = new HashMap<String, Object>();
								conf.put("artifacts_add", Artifact.artifact_create(id.intValue(), 1));
								InventoryCollection ic = new InventoryCollection(conf);
								ic.addToInventory(false);
								MapDropItemManager.addArtikul(id.intValue());
							}
							WishListData.getInstance().artikulIds.clear();
							WishListData.getInstance().save();
							HashMap<String, Object> delart = new HashMap<String, Object>();
							delart.put("artifacts_del", Artifact.artifact_remove(data.artikulId, 1, 0));
							if(delart.get("artifacts_del")!=null){
								InventoryCollection ic2 = new InventoryCollection(delart);
								ic2.addToInventory(true);
							}			
						}});
		}

	}
    
    public void resetItemsCount(){
    	// Loops over every item of shop FAIR_SHOP_ID so each can be bought again in the new fair.
    	ArrayList<MiniShopItemData> fairItemList = MiniShopItemStorage.get().getSortedByMoney(FAIR_SHOP_ID);
		for (MiniShopItemData data : fairItemList) {
			UserBuyData.UserBuyStorage.resetCountBoughtForItem(data.artikul_id);
		}
    }
    
    /**
     * Time left until the 3-day window closes, and negative once it has passed; opened at T with
     * now at T+1 day gives 2 days.
     */
    public long getTimeForEndFair(){
    	long currentTime = MiscFuncs.getSystemTime();
        return fairOpenedTime + MiscFuncs.TimeUnit.DAYS.getSeconds(3) - currentTime;
    }
    
    /**
     * Time left until checkFair would start the next fair; zero or below means a restart is due.
     */
    public long getTimeForStartNextFair(){
    	long currentTime = MiscFuncs.getSystemTime();
        return fairOpenedTime + MiscFuncs.TimeUnit.DAYS.getSeconds(17) - currentTime;
    }
}
