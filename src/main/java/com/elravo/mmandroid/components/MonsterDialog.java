/*
 * Shows a map monster's name, speech text, HP bar, requirement slots and possible drops, and lets
 * the player clear it. The constructor reads "monster_data" and "caller" from the options map and
 * saves a local copy of the monster if none exists. It then runs update(), which rebuilds the
 * content and binds the main button to OnUseYaga when nothing is missing, or to OnBuyYaga
 * otherwise. OnBuyYaga buys the missing items and then calls OnUseYaga directly; OnUseYaga sends a
 * MonsterBanishCommand, and yagaUsed applies the reply (inventory, drops, money, experience) and
 * refreshes the dialog. A separate buy-all path checks requirements scaled by the remaining HP,
 * may buy the required item after confirmation, and sends a kill-all banish. The main button's
 * clickable flag is shared by both listeners to ignore taps while a request is pending.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.MonsterBanishCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.DropItemData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MapMonsterData;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.data.MonsterDelNeedData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.UserMonsterStorage;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.anddev.andengine.entity.Entity;

public class MonsterDialog extends BaseRoomWindow implements View.OnClickListener
{
    /**
     * Animation names that change the button wording: NPC_ANIMATIONS gives "change/close" texts,
     * CATCH_ANIMATIONS gives catch texts, and any other animation gives kill/flee texts.
     * stateUseYaga and stateBuyYaga test NPC_ANIMATIONS first, so a name in both sets would get
     * the NPC wording.
     */
    private static final HashSet<String>
    NPC_ANIMATIONS     = new HashSet<String>(Arrays.asList("gipsy", "elf", "cupid23", "rabbit", "uncle", "spasatel_1",
    													   "spasatel_2", "seahorse", "dekan", "snatch_pirate", "fairy")),
    CATCH_ANIMATIONS   = new HashSet<String>(Arrays.asList("robot", "bird"));


    /**
     * These two strings are both the keys of needSkillList and the skill tag stored in each
     * NeedSkill; setSkillItem compares the tag with ENERGY and treats any other tag as endurance.
     */
    public static final String ENERGY    = "energy";
    public static final String ENDURANCE = "endurance";

    private MapMonsterData mData;
    /**
     * Starts at the monster's current HP; checkYagaNeedSkill increments it when a requirement is
     * missing, and a failed purchase in OnBuyYaga increments it as well.
     */
    private int hpCurrent = 0;

    private TextView mMonsterName, mDescription, mSpeechText, mMonsterHpText, mItemsText;
    private Button mBanishButton, mButtonFlee, mButtonHelp, mButtonBuyAll;
    private ProgressBar mMonsterHpBar;
    private FrameLayout mMonsterHpIndicator;
    private LinearLayout mNeedList, mAvatarFrame;
    private MapMonster caller;
    /**
     * Recorded by setDelItem for each missing item, so when several items are missing only the
     * last one processed remains. OnBuyYaga reads it to decide whether a gem-price confirmation is
     * needed.
     */
    private ArtikulData needArtData;
    private int needAmount;
    /**
     * Keyed by ENERGY or ENDURANCE. update never clears it, so setSkillList overwrites entries
     * with the current user values on each refresh.
     */
    public Map<String, NeedSkill> needSkillList = new HashMap<String, NeedSkill>();
    /**
     * Maps an artikul id to how many more the user must get. It is recreated at the start of
     * update, and being non-empty is what puts the dialog into buy mode. OnBuyYaga passes this
     * same map as the "artikuls" to buy.
     */
    private Map<Integer, Integer> needCount = null;

    /**
     * A single instance shared by two paths: stateUseYaga binds it to the button, and OnBuyYaga
     * invokes it directly after a successful purchase.
     */
    private OnUseYaga onUseListener = new OnUseYaga();
    /**
     * The regex replaces the trailing run of non-dot characters, i.e. the extension. For example,
     * "imp.jpg" becomes "imp.png". A name with no dot is replaced entirely ("imp" becomes "png"),
     * and a name that ends in a dot is left unchanged.
     */
    private static String replaceExt(String ico, String ext)
    {
        return ico.replaceAll("([^.]+)$", ext);
    }
    
    /**
     * Registered in onCreate. It also runs when the close and flee buttons call cancel(), and it
     * needs caller to be non-null.
     */
    private OnCancelListener onCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			caller.vc.unpause();
		}
	};

    /**
     * The options must hold a MapMonsterData under "monster_data" and a MapMonster under "caller";
     * isConsistentData checks those keys before construction. mData and caller are assigned before
     * update because update reads both.
     */
    public MonsterDialog(Context context, Map<String, Object> options)
    {
        super(context, null, R.layout.dialog_monster);
        
        MiscFuncs.scaleAll(view);

        LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_top), "gfx/drawable_resources/msgwnd_top.jpg");

        mData = (MapMonsterData) options.get("monster_data");
        caller = (MapMonster) options.get("caller");

        hpCurrent = mData.getHp();

        // make sure the monster is stored locally
        MapMonsterData mapMonsterDataOnDB = UserMonsterStorage.get().getData(mData.id);
        // Only a missing entry is written. An existing stored entry is kept as is, even if its
        // values differ from mData.
        if(mapMonsterDataOnDB == null)
        {
        	mapMonsterDataOnDB = new MapMonsterData(mData.getMonsterDataId(), mData.flags,
        											mData.getHp(), mData.dTime, mData.ctime);
        	mapMonsterDataOnDB.id = mData.id;
        	UserMonsterStorage.get().save(mapMonsterDataOnDB);
        }
        // update dereferences the widget fields (mNeedList, mAvatarFrame, mBanishButton and
        // others), so setupWidgets must already have run when this line is reached.
        update();
    }

    /**
     * Rebuilds every section from mData. The constructor calls it, and yagaUsed calls it again
     * after a hit. needCount and both container views are reset first so that repeated calls do
     * not pile up stale slots or avatars.
     */
    private void update()
    {
    	needCount = new HashMap<Integer, Integer>();
        mNeedList.removeAllViews();
        mAvatarFrame.removeAllViews();

        setMonsterName(Lang.text(mData.getMonsterData().title));
        // The localized description is split on "~": the first part becomes the speech bubble and
        // the second part becomes the description. For example, "Grr!~A cave troll" sets speech
        // "Grr!" and description "A cave troll". With no tilde only the speech is set, and any
        // parts after the second are ignored.
        String[] description = Lang.text(mData.getMonsterData().description).split("~");
        if (description.length > 0) setSpeech(description[0]);
        if (description.length > 1) setDescription(description[1]);
        // The order matters. setSkillList fills needSkillList before setStateSlots draws it, and
        // setStateSlots fills needCount, which the mode choice below reads.
        setSkillList();
        setStateSlots();
        setHpBar();
        setDropItems();

        String filePath = "gfx/images/data/monsters/" +
                          replaceExt(mData.getMonsterData().picture, "png"),
               btnTxt = NPC_ANIMATIONS.contains(mData.getMonsterData().animation) ?
					    Lang.text("mw.close") :
					    Lang.text("mw.flee");

        mAvatarFrame.addView(new LoaderImageView(filePath));

        mButtonFlee.setText(btnTxt);
        mButtonHelp.setText(Lang.text("new.ask"));
        mButtonBuyAll.setText(Lang.text("moster.instantkill"));

        NeedSkill energyNeed = needSkillList.get(ENERGY),
                  enduranceNeed = needSkillList.get(ENDURANCE);

        // Use mode is chosen only when no item is missing and each skill need is met. An absent
        // skill entry, meaning the monster needs none of that skill, counts as met. Everything
        // else goes to buy mode, including the case where only energy or endurance is short.
        if  (needCount.size() <=0 && (energyNeed == null || !energyNeed.isNeed()) && (enduranceNeed == null || !enduranceNeed.isNeed()))
        {
            stateUseYaga();
        }
        else
        {
        	// needCount is filled only by setDelItem, so when it is non-empty, delNeeds has at
        	// least one entry and get(0) below has an element to return.
        	if(needCount.size() > 0)
        	{
        		int artikulId = 0;
        		if(mData.getMonsterData().needArtikulId > 0)
        			artikulId = mData.getMonsterData().needArtikulId;
        		else 
        			artikulId = mData.getMonsterData().delNeeds.get(0).artikulId;
        		ArtikulData artData = ArtikulStorage.getArtikul(artikulId);
        		InventoryStorage.getItem(artData.id);
        		// If the item checked is a collection bonus or collection item, the banish button
        		// is hidden rather than offering a purchase.
        		if( (artData.typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_BONUS || 
        				artData.typeId == ArtikulStorage.ARTIFACT_TYPE_COLLECTION_ITEM ) )
        		{
        			mBanishButton.setVisibility(View.GONE);
        		}
        	}
            // With only skills short, OnBuyYaga's skill check shows the need dialogs and returns
            // before buying anything.
            stateBuyYaga();
        }
        
        mItemsText.setText(Lang.text("orw.canFind"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SoundManager.playFX("Music_Information_window");
        this.setOnCancelListener(onCancelListener);
    }

    /**
     * The energy requirement is checked against light energy on the cellar map, cast to int (for
     * example, 12.7 becomes 12), and against normal energy elsewhere. A requirement of 0 adds no
     * entry at all.
     */
    public void setSkillList()
    {
        if (mData.getMonsterData().needEnergy > 0)
            if (LiquidStorage.isOnCellarMap())
            {
                needSkillList.put(ENERGY, new NeedSkill(ENERGY, mData.getMonsterData().needEnergy,
                                                        (int) UserStorage.getEnergyManager().getEnergyLight()));
            }
            else
            {
                needSkillList.put(ENERGY, new NeedSkill(ENERGY, mData.getMonsterData().needEnergy,
                                                        UserStorage.getEnergy()));
            }

        if (mData.getMonsterData().needEndurance > 0)
            needSkillList.put(ENDURANCE, new NeedSkill(ENDURANCE, mData.getMonsterData().needEndurance,
                                                                  UserStorage.getEndurance()));
    }

    /**
     * Skill slots are added before item slots, so the need list shows skills first. The order
     * between energy and endurance follows HashMap iteration and is not fixed.
     */
    public void setStateSlots()
    {
        for (NeedSkill s : needSkillList.values())
        {
            setSkillItem(s);
        }

        for (MonsterDelNeedData d : mData.getMonsterData().delNeeds)
        {
            setDelItem(d);
        }

    }
    
    /**
     * The missing amount is the required count minus the owned count, and the full count when the
     * item is not in inventory. For example, needing 5 with 3 owned leaves 2 missing, and the slot
     * is priced at the discounted unit price times 2. When nothing is missing, the slot is labeled
     * with the required count.
     */
    public void setDelItem(MonsterDelNeedData d)
    {
        ArtikulData artData = ArtikulStorage.getArtikul(d.artikulId);
        InventoryData invData =  InventoryStorage.getItem(d.artikulId);
        int amount = d.count;
        if( invData != null)
        	amount = amount - invData.getCnt();
        
        MonsterDialogArtikul ma;
        
        if(amount > 0)
        {
        	needCount.put(d.artikulId, amount);
            // The last argument is true only when the artikul has a non-zero price.
            ma = MonsterDialogArtikul.getYouDontHave(mContext, String.format("x%1$d", amount),artData.priceType,
            											artData.getPrice() != 0);
            ma.setPrice(artData.getPriceWithDiscount() * amount);
            needArtData = artData;
            needAmount = amount;
        }
        else
        {
        	ma = MonsterDialogArtikul.getYouHaveArtikul(mContext, String.format("x%1$d", d.count));
        }
		
        // Slot images always use the png variant of the artikul's file name.
        String filePath = replaceExt(artData.getFullFileName(), "png");

        LoaderImageView.LoaderImageViewToExist(ma.getImageView(), filePath);

        mNeedList.addView(ma);
    }

    public void setSkillItem(NeedSkill s)
    {
        MonsterDialogSkill ms;

        if (!s.isNeed())
            ms = MonsterDialogSkill.getSkillItem(mContext, String.valueOf(s.value), true);
        else
            ms = MonsterDialogSkill.getSkillItem(mContext, String.format("%1$d/%2$d", s.userValue, s.value), false);

        if (s.skill.equals(ENERGY))
        {
            if (LiquidStorage.isOnCellarMap()) ms.setEnergyLight();
            else ms.setEnergy();
        }
        else
            ms.setEndurance();

        mNeedList.addView(ms);
    }

    /**
     * Drop entries come from the monster's delete bonus. Only items that are visible and have a
     * non-negative intV1 are kept. The drops section is hidden when there is no bonus id or when
     * no item passes the filter.
     */
    private void setDropItems()
    {
        boolean empty = false;
        int bonusId = mData.getMonsterData().delBonusId;
        if(bonusId != 0)
        {
        	dropItems = new ArrayList<DropItemData>();
        	ArrayList<BonusItemData> bonusItems = Bonus.bonus_get_artifact_info(bonusId);
        	for(BonusItemData bid:bonusItems)
        	{
        		boolean isVisible = ArtikulStorage.isItemVisible(bid);
        		if(isVisible && bid.intV1() >= 0)
        		{
        			DropItemData did = new DropItemData(bid.intField(), bid.intV1(),bid.dropWeight, bid.prob);
        			dropItems.add(did);
        		}
        	}
        	if(dropItems.size() == 0)
        		empty = true;
        }
        else
        {
        	empty = true;
        }
        
        if(empty)
        {
            findViewById(R.id.monster_items).setVisibility(View.GONE);
        }
        else
        {
        	showDropItems();
        }
    }
    
    /**
     * The bar appears only while the monster has HP left; its maximum is the monster type's HP.
     * For example, 3 HP remaining of 5 shows "3/5". The buy-all button is shown and its listener
     * replaced on each update in this case. INVISIBLE keeps the frame's layout space when there is
     * no HP.
     */
    private void setHpBar()
    {
        if (mData.getHp() > 0)
        {
            mMonsterHpIndicator.setVisibility(View.VISIBLE);

            int hpVal = mData.getHp(),
                max   = mData.getMonsterData().hp;

            mMonsterHpBar.setMax(max);
            mMonsterHpBar.setProgress(hpVal);
            mMonsterHpText.setText(hpVal + "/" + max);
            
            mButtonBuyAll.setVisibility(View.VISIBLE);
            mButtonBuyAll.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				buyAllItems();				
    			}
    		});
        }
        else
            mMonsterHpIndicator.setVisibility(View.INVISIBLE);
    }
   
    
    /**
     * Unlike checkYagaNeedSkill, the requirement here is multiplied by the remaining HP. For
     * example, needEnergy 10 with 3 HP left needs 30 energy. Both the energy and endurance checks
     * always run, so both need dialogs can appear together.
     */
    private boolean isEnergyEnoughForBanish()
    {
    	boolean hasEnoughEnergy = true;
    	 int userEnergy;
         if (LiquidStorage.isOnCellarMap())
             userEnergy = (int) UserStorage.getEnergyManager().getEnergyLight();
         else
             userEnergy = UserStorage.getEnergy();
         
    	if(userEnergy < mData.getMonsterData().needEnergy * mData._hp)
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            hasEnoughEnergy = false;
        }

        if(UserStorage.getEndurance() < mData.getMonsterData().needEndurance * mData._hp)
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_STAMINA, null, DialogManager.ShowPolicy.OVER, false, true);
            hasEnoughEnergy = false;
        }
        
        return hasEnoughEnergy;
    }
    
    /**
     * Looks only at needArtikulId and needArtikulCnt, not at delNeeds. The amount needed is the
     * count times the remaining HP. For example, count 2 at HP 4 needs 8; owning 5 returns false
     * with outValues {id, 8, 5}. outValues is written only when a requirement exists, and false is
     * returned only in that case, so callers read it only when it has been filled. The array needs
     * at least 3 slots.
     */
    private boolean isEnoughNeedArtikuls(int[] outValues)
    {
    	boolean isEnough = false;
    	MonsterData monsterData = mData.getMonsterData();
		int needArtId = 0;
		int needCount = 0;
		if(monsterData.needArtikulId > 0 && monsterData.needArtikulCnt > 0)
		{
			needArtId = monsterData.needArtikulId;
			needCount = monsterData.needArtikulCnt * mData._hp;
		}
		if(needCount > 0)
		{
			int countHave = Artifact.artifact_count(needArtId, true, 3);
			outValues[0] = needArtId;
			outValues[1] = needCount;
			outValues[2] = countHave;
			isEnough = countHave >= needCount;
		}
		else isEnough = true;
		return isEnough;
    }
    
    /**
     * The cost covers only the shortfall. For example, (8 - 5) times a buy price of 20 gives 60.
     * priceType 2 is labeled as gems, 3 as silver, and any other value as gold. Confirming buys
     * exactly that shortfall and, on success, runs fullKill; the red button does nothing.
     */
    private void confirmBuyPrerequisites(int needArtId, int needCount, int countHave)
    {
        String priceString;
        ArtikulData artData = ArtikulStorage.getArtikul(needArtId);
        int priceType = artData.priceType;
        int priceAll = (needCount - countHave) * artData.getPriceBuy();
        if (priceType == 2)
        	priceString = priceAll + " " + Lang.text("bank.gems5");
        else if(priceType == 3)
        	priceString = priceAll + " " + Lang.text("silver.coins");
        else
        	priceString = priceAll + " " + Lang.text("gold.coins");

        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("title", "soc_timecheatMessageTitle");

        String descr = String.format(Lang.text("banish.no.weapon"), priceString + "");
        options.put("descr", descr);
        options.put("avatar", "Monster_Catherina.png");
        DialogManager.showConfirmDialog(options, new ConfirmWindow.OnConfirmListener()
        {
            public void onBlueButtonClick()
            {
                buy();
            }
    		public void onRedButtonClick()
    		{}       
    		private void buy()
            {
                HashMap<Integer, Integer> needCountParams = new HashMap<Integer, Integer>();
                HashMap<String, Object> options = new HashMap<String, Object>();
                // The parameters are captured by the anonymous listener, so the purchase uses the
                // values computed when the dialog was opened.
                needCountParams.put(needArtId, needCount - countHave); 
                options.put("artikuls", needCountParams);
                
                new BuyListCommand().tryExecute(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResult() {                    
                    public void getBuyResult(HashMap<String, Object> buyResult) {
                        // A null result, a missing result (as in an error reply), or a result of 0
                        // stops here and no kill is sent. Any other result proceeds to the kill.
                        if ((buyResult == null) || (buyResult.get("result") == null)
                            || (buyResult.get("result").equals(0))) return;
                        fullKill();
                    }
                });
            }
        });
    }
    
    /**
     * Energy and endurance are checked first, so a shortfall there shows its dialogs and nothing
     * is bought. Only then is the required item checked, leading either to a paid confirmation or
     * straight to the kill.
     */
    private void buyAllItems()
    {
    	if(!isEnergyEnoughForBanish())
    		return;
    	int[] outValues = new int[3];
    	if(!isEnoughNeedArtikuls(outValues))
    	{
    		int needArtId = outValues[0];
    		int needCount = outValues[1];
    		int countHave = outValues[2];
    		confirmBuyPrerequisites(needArtId, needCount, countHave);
    		
    	}
    	else
    	{
    		fullKill();
    	}
    }
    
    /**
     * The dialog is dismissed before the request is sent. isKillAll asks for the whole monster
     * rather than one hit, and on success yagaUsed still runs, placing drops at the caller's
     * position.
     */
    private void fullKill()
    {
        dismiss();
        
        HashMap<String, Object> form = new HashMap<String, Object>();
        form.put("user_monster_id", mData.getId());
        form.put("isOther", false);
        form.put("isKillAll", true);

        new MonsterBanishCommand().execute(LiquidStorage.getCurrentActivity(), form, true,new BaseCommand.BaseCommandListener()
        {
            public void onFinish(HashMap<String, Object> out)
            {
                // Any "error" key counts as failure and shows a message; no reward handling runs.
                if (out.containsKey("error"))
                {
                    MessageBox.showMessage(Lang.text("err.start_room") + "Error monster banish . Error = "
                                           + (out.containsKey("error") ? out.get("error") : ""), "Error");

                    Log.e("MonsterDialog|OnUseYaga",
                          "Error monster banish. monster data id = " + MonsterDialog.this.mData.id +
                          " error = " + (out.containsKey("error") ? out.get("error") : ""));
                }
                else
                {
                    yagaUsed(out);
                }
            }
        });
    }

    public void setDescription(String text)
    {
        mDescription.setText(text);
    }

    public void setSpeech(String text)
    {
        mSpeechText.setText(text);
    }

    public void setMonsterName(String name)
    {
        mMonsterName.setText(name);
    }

    /**
     * Checks the requirement for a single hit, not scaled by HP. Returns true when something is
     * short, after showing the matching dialogs. An energy shortfall also triggers the in-app
     * energy offer first.
     */
    private boolean checkYagaNeedSkill()
    {
        boolean needSmth = false;

        int userEnergy;

        if (LiquidStorage.isOnCellarMap())
            userEnergy = (int) UserStorage.getEnergyManager().getEnergyLight();
        else
            userEnergy = UserStorage.getEnergy();

        if(userEnergy < mData.getMonsterData().needEnergy)
        {
            InAppPurchaseManager.getInstance().checkInApp(InAppPurchaseManager.InAppPurchaseType.ENERGY);

            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_ENERGY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            needSmth = true;
        }

        if (UserStorage.getEndurance() < mData.getMonsterData().needEndurance)
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_STAMINA, null, DialogManager.ShowPolicy.OVER, false, true);
            needSmth = true;
        }

        if(needSmth) hpCurrent++;

        return needSmth;
    }

    /**
     * Applies a banish reply. All drops are placed at the caller clip's coordinates on the current
     * drop layer, and the reply's own inventory changes are added before the bonus maps are read.
     */
    private void yagaUsed(HashMap<String, Object> out)
    {
        SoundManager.playFX(mData.getMonsterData().getDelSound());

        Entity layer = GameObjectManager.get().getCurrentDropLayer();
        int
        x = (int) caller.vc.mClip.getX(),
        y = (int) caller.vc.mClip.getY();

        InventoryCollection invUpdate;

        invUpdate = new InventoryCollection(out);
        invUpdate.addToInventory(false);

        HashMap<String, Object> common_bonus      = (HashMap<String, Object>) out.get("common_bonus"),
                                event_bonus       = (HashMap<String, Object>) out.get("event_bonus"),
                                monster_del_bonus = (HashMap<String, Object>) out.get("monster_del_bonus"),
                                updateMap         = (HashMap<String, Object>) out.get("monsters_update"),
                                quest_drop        = (HashMap<String, Object>) out.get("quest_drop");

        ArrayList<Integer> delList = null;

        if (updateMap != null)
            delList = (ArrayList<Integer>) updateMap.get("del");

        // The dialog is refreshed when the reply lists deleted monsters or when the monster still
        // has HP, so the slots and HP bar show the new state.
        if ((delList != null && delList.size() != 0) || mData._hp != 0) update();

        ArrayList<InventoryData> quest_drop_arr;
        InventoryData invQuestDrop;

        // Each quest item that is not of the unvisible type gets one collection drop on the map.
        if(quest_drop != null)
        {
            quest_drop_arr = (ArrayList<InventoryData>) quest_drop.get("artifacts_add");

            if(quest_drop_arr != null)
            {
                Iterator<InventoryData> iter = quest_drop_arr.iterator();
                while(iter.hasNext())
                {
                    invQuestDrop = iter.next();

                    if(ArtikulStorage.getArtikul(invQuestDrop.artikulId).typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM)
                    {
                        HashMap<String, Object> options = new HashMap<String, Object>();
    					options.put("artikulID", invQuestDrop.artikulId);
    					options.put("notAdded", false);
    					MapDropItemManager.add(layer, new Point(x, y), MapDropItemManager.TYPE_COLLECTION, 1, options, true);
                    }
                }
            }
        }

        LevelUpCommand.LevelUpData levelUp = null;
        LevelUpCommand.MoneyData moneyData;
        ArrayList<LevelUpCommand.MoneyData> money;

        if (monster_del_bonus != null)
        {
            // Event and common bonus items are merged into the artifacts_add map of
            // monster_del_bonus, so they are added to inventory and shown as drops in one pass.
            // This requires monster_del_bonus to carry an artifacts_add map whenever either of
            // those bonuses has one.
            if (event_bonus != null) // event bonus items
            {
                HashMap<Integer, InventoryData> event_bonus_add = (HashMap<Integer, InventoryData>) event_bonus.get("artifacts_add");
                if (event_bonus_add != null)
                    ((HashMap<Integer, InventoryData>) monster_del_bonus.get("artifacts_add")).putAll(event_bonus_add);
            }

            if (common_bonus != null) // common bonus items
            {
                HashMap<Integer, InventoryData> common_bonus_add = (HashMap<Integer, InventoryData>) common_bonus.get("artifacts_add");
                if (common_bonus_add != null)
                    ((HashMap<Integer, InventoryData>) monster_del_bonus.get("artifacts_add")).putAll(common_bonus_add);
            }

            invUpdate = new InventoryCollection(monster_del_bonus);
            invUpdate.addToInventory(false);
            for(InventoryData i : invUpdate.pAdded)
                if(ArtikulStorage.getArtikul(i.artikulId).typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM)
    			{
    				HashMap<String, Object> options = new HashMap<String, Object>();
    				options.put("artikulID", i.artikulId);
    				options.put("notAdded", false);
    				MapDropItemManager.add(layer, new Point(x, y), MapDropItemManager.TYPE_COLLECTION, 1, options, true);
    			}

            // Only the first money entry becomes a money drop.
            if(monster_del_bonus.containsKey("money"))
            {
                money = (ArrayList<LevelUpCommand.MoneyData>) monster_del_bonus.get("money");
                if(money.size() > 0)
                {
                    moneyData = money.get(0);
                    Integer moneyAdd = moneyData.amount;
                    MapDropItemManager.add(layer, new Point(x, y), MapDropItemManager.TYPE_MONEY, moneyAdd, null,
                                           true);
                }
            }

            levelUp = (LevelUpCommand.LevelUpData) monster_del_bonus.get("levelup");
        }

        // The finished-quest check result is stored in the reply before BaseCommand.success
        // processes it.
        out.put("fin_quests", Quest.check_quest_fin(0, null));

        BaseCommand.success(out);

        if (levelUp != null)
        {
            Integer expAdd = levelUp.add_exp;

            // Enlightenment experience uses its own drop type. The level-up check runs only when
            // some experience was actually added.
            if(levelUp.isEnlight)
            {
                MapDropItemManager.add(layer, new Point(x, y), MapDropItemManager.TYPE_EXP_ENLIGHT, expAdd, null,
                        true);
            }
            else
            {
                MapDropItemManager.add(layer, new Point(x, y), MapDropItemManager.TYPE_EXP, expAdd, null,
                        true);
            }

            if(expAdd > 0)
                UserStorage.checkLevelUp(levelUp);
        }
    }

    /**
     * Sends a single hit on the monster. It returns early when the button is unclickable or when
     * checkYagaNeedSkill reports a shortfall.
     */
    private class OnUseYaga implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(!mBanishButton.isClickable())
			{
			    Log.d("MonsterDialog|OnUseYaga", "return cause mBanishButton.isClickable()="+mBanishButton.isClickable());
			
			    return;
			}

	        Log.d("MonsterDialog|OnUseYaga", "mData.getId()="+mData.getId()+" mData.getMonsterDataId()="+mData.getMonsterDataId());

			HashMap<String, Object> form = new HashMap<String, Object>();
			// The form has no isKillAll entry, unlike fullKill, so this request is one hit.
			form.put("user_monster_id", mData.getId());
			form.put("isOther", false);

			if(checkYagaNeedSkill()) return;

			// At 1 HP or less this hit finishes the monster, so the dialog is dismissed before the
			// request is sent. For example, at hp 1 the dialog closes; at hp 3 it stays open and
			// is refreshed by yagaUsed.
			if(mData.getHp() <= 1)
			{
			    Log.e("MonsterDialog|dismiss", "onUseYaga|onClick");
				MonsterDialog.this.dismiss();
			}

			// The button stays unclickable while the request is in flight, so repeated taps are
			// ignored by the check at the top of onClick. It is re-enabled when the request finishes.
			mBanishButton.setClickable(false);

			new MonsterBanishCommand().execute(LiquidStorage.getCurrentActivity(), form, true,
                            new BaseCommand.BaseCommandListener() {
				public void onFinish(HashMap<String, Object> out)
				{
					if(out.containsKey("error"))
					{
						MessageBox.showMessage(Lang.text("err.start_room") + "Error monster banish . Error = " +
						                       (out.containsKey("error") ? out.get("error") : ""), "Error");

						Log.e("MonsterDialog|OnUseYaga", "Error monster banish. monster data id = " + mData.id +
						      " error = " + (out.containsKey("error") ? out.get("error") : ""));
						// Re-enabled on both the error path and the success path, so a failed
						// request does not leave the button dead.
						mBanishButton.setClickable(true);
					}
					else
					{
						yagaUsed(out);
                        mBanishButton.setClickable(true);
					}
				}
			});
		}
	}

    /**
     * Buys everything in needCount, then performs the hit. Skills are checked first so that
     * nothing is bought when energy or endurance would block the hit anyway.
     */
    private class OnBuyYaga implements View.OnClickListener
	{
        @Override
		public void onClick(View v)
		{
			if(!mBanishButton.isClickable())
			{
			    Log.d("MonsterDialog|OnBuyYaga", "return cause mBanishButton.isClickable()="+mBanishButton.isClickable());
				return;
			}

			if(checkYagaNeedSkill()) return;

			final HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("artikuls", needCount);

			// A confirmation is shown only when the recorded missing item is priced in gems
			// (priceType 2) and a non-zero amount is missing. For example, a discounted price of
			// 15 times 2 shows a cost of 30. Otherwise the purchase starts directly.
			if(needArtData != null && needArtData.priceType == 2 && needAmount != 0)
			{
				int price = needArtData.getPriceWithDiscount() * needAmount;
				String cost = StrFuncs.getPrice(price, 2),
					   msg  = String.format(Lang.text("exchangeWarning.monster"), cost);

				DialogManager.showConfirmDialog("soc_timecheatMessageTitle", msg, "Monster_Catherina.png",
						new ConfirmWindow.OnConfirmListener()
						{
	
							@Override
							public void onRedButtonClick()
							{
								
							}
	
							@Override
							public void onBlueButtonClick()
							{
								processBuy(options);
							}
						});
			}
			else
				processBuy(options);
		}
        
        /**
         * The button is disabled while buying. On success it is re-enabled before
         * onUseListener.onClick is invoked, because OnUseYaga returns early on an unclickable
         * button. Passing null is accepted since that onClick never reads its view.
         */
        private void processBuy(HashMap<String, Object> options)
        {
			mBanishButton.setClickable(false);

            new BuyListCommand().tryExecute(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResult()
			{
				@Override
				public void getBuyResult(HashMap<String, Object> out)
				{
					if(isBadResult(out))
					{
						// A message is shown only when the reply carries an "error" key; the log
						// line is written for every bad result.
						if(out != null && out.containsKey("error"))
						{
							MessageBox.showMessage(Lang.text("err.start_room") + "Error buy weapon. Error = " +
							                       (out.containsKey("error") ? out.get("error") : ""), "Error");
						}
						
						Log.e("MonsterDialog|OnBuyYaga", "Error buy weapon. monster data id = " + mData.id +
							  " error = " + (out != null && out.containsKey("error") ? out.get("error") : ""));
						hpCurrent++;
						mBanishButton.setClickable(true);
					}
					else
					{
						mBanishButton.setClickable(true);
						onUseListener.onClick(null);
					}
				}

				// Stricter than the check in confirmBuyPrerequisites. The result counts as good
				// only when it is non-null, holds "result" equal to 1, and has no "error" key.
				public boolean isBadResult(HashMap out)
		        {
		            if (out == null)
		                return true;

		            if (!out.containsKey("result"))
		                return true;

		            if ((int)out.get("result") != 1)
		                return true;

		            if (out.containsKey("error"))
		            	return true;

		            return false;
		        }
			});
        }
	}
    
    /**
     * The label comes from the animation set, and is then overridden by the HP label whenever the
     * monster type has HP.
     */
    private void stateUseYaga()
    {
        String animation = mData.getMonsterData().animation;
        String btnText;
        if (NPC_ANIMATIONS.contains(animation))
            btnText = Lang.text("mw.change");
        else if (CATCH_ANIMATIONS.contains(animation))
            btnText = Lang.text("bird.button");
        else
            btnText = Lang.text("mw.kill");
        
        if(mData.getMonsterData().hp > 0)
        	btnText = Lang.text("mw.killHP");
        
        mBanishButton.setText(btnText);
        mBanishButton.setOnClickListener(onUseListener);
    }

    /**
     * Same label selection using the buy keys. Each call binds a new OnBuyYaga instance.
     */
    private void stateBuyYaga()
    {
        String animation = mData.getMonsterData().animation;
        String btnText;
        if (NPC_ANIMATIONS.contains(animation))
            btnText = Lang.text("mw.buy_change");
        else if (CATCH_ANIMATIONS.contains(animation))
            btnText = Lang.text("mw.buy_catch");
        else
            btnText = Lang.text("mw.buy");
        
        if(mData.getMonsterData().hp > 0)
        	btnText = Lang.text("mw.buyHP");

        mBanishButton.setText(btnText);
        mBanishButton.setOnClickListener(new OnBuyYaga());
    }

    /**
     * Pairs a required amount with the user's current amount. isNeed is true when the user is
     * below the requirement; for example, 7 of 10 is needed, and 10 of 10 is not.
     */
    private class NeedSkill
    {
        public final String skill;
        public final int value;
        public final int userValue;

        public NeedSkill(String skill, int value, int userValue)
        {
            this.skill = skill;
            this.value = value;
            this.userValue = userValue;
        }

        public boolean isNeed()
        {
            return this.userValue < this.value;
        }
    }

	/**
	 * Close and flee both cancel, which runs onCancelListener and unpauses the caller, and then
	 * play the window sound.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bttn_close:
			case R.id.bttn_flee:
                cancel();
				SoundManager.playFX("Music_Information_window");
				break;
		}
	}

    /**
     * Binds views from the layout. The main banish/buy button is the one with id buy_close, and
     * the flee and close buttons are routed to this class's onClick.
     */
    public void setupWidgets()
    {
        mMonsterName        = (TextView) findViewById(R.id.monster_name);
        mDescription        = (TextView) findViewById(R.id.description);
        mMonsterHpIndicator = (FrameLayout) findViewById(R.id.monster_hp_frame);
        mMonsterHpBar       = (ProgressBar) findViewById(R.id.monster_hp_bar);
        mMonsterHpText      = (TextView) findViewById(R.id.hp_text);
        mButtonFlee = (Button) findViewById(R.id.bttn_flee);
        mButtonFlee.setOnClickListener(this);
        mButtonHelp = (Button) findViewById(R.id.bttn_help);
        mButtonBuyAll = (Button) findViewById(R.id.buy_all);
        mSpeechText = (TextView) findViewById(R.id.speech_bubble);

        mNeedList = (LinearLayout) findViewById(R.id.need_list);
        mBanishButton = (Button) findViewById(R.id.buy_close);
        mAvatarFrame = (LinearLayout) findViewById(R.id.avatar_frame);
        mItemsText = (TextView) findViewById(R.id.monster_items_title);
        
        findViewById(R.id.bttn_close).setOnClickListener(this);
    }

    /**
     * Fonts come from static typefaces on MapActivity; the help button is not assigned one here.
     */
    public void setupTypefaces()
    {
        Typeface fontDemi = MapActivity.fgDemiCond;
        Typeface fontMed = MapActivity.fgMediumCond;

        mMonsterName.setTypeface(fontDemi);
        mDescription.setTypeface(fontMed);
        mMonsterHpText.setTypeface(fontMed);
        mButtonFlee.setTypeface(fontMed);
        mButtonBuyAll.setTypeface(fontMed);
        mSpeechText.setTypeface(fontMed);
        mBanishButton.setTypeface(fontMed);
        mItemsText.setTypeface(fontMed);
    }

    /**
     * Returns true only when both required keys are present and every artikul in the monster's
     * delNeeds is found in ArtikulStorage. A monster with no delNeeds passes as long as both keys
     * are present. It is static so callers can run it before constructing the dialog.
     */
    public static boolean isConsistentData(Map<String, Object> options)
    {
        boolean result = false;

        if (options.containsKey("monster_data") && options.containsKey("caller"))
        {
            MapMonsterData _monsterData = (MapMonsterData) options.get("monster_data");

            Iterator<MonsterDelNeedData> iterator = _monsterData.getMonsterData().delNeeds.iterator();
            MonsterDelNeedData item;

            // Prevent dialog from opening if it is about to show context of a non-existing item.
            while(iterator.hasNext())
            {
                item = iterator.next();

                if(ArtikulStorage.getArtikul(item.artikulId) == null)
                    return false;
            }

            result = true;
        }

        return result;
    }
}
