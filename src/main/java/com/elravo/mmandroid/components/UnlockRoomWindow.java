/*
 * Shows a locked room's details and rewards, and drives the one button that opens, buys for or
 * collects what the room needs. initData fills the views, reads the room's needs and sets STATUS.
 * initStatus gives a first value from availability and needs, and updateBuyAllButton then resets
 * it from the current inventory. A click on the needs button, or a tutorial action, goes through
 * unlock() to the handler that STATUS selects. Room opening runs on a worker thread, and the
 * optional listener is called back on the UI thread. Inventory events refresh the bonus text until
 * the window is closed, cancelled or left for the collect dialog.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.tutorial.ITutorialDialog;
import com.elravo.mmandroid.components.tutorial.TutorStep;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomNeedData;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.DialogManager.ShowPolicy;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class UnlockRoomWindow extends BaseRoomWindow implements View.OnClickListener, IGameEvent, DialogInterface.OnCancelListener, ITutorialDialog
{
    /**
     * Filled once in initData from roomData.needs; initItemNeeds walks this copy, while onBuyAll
     * and updateBuyAllButton read roomData.needs directly.
     */
    private ArrayList<RoomNeedData> needs = new ArrayList<RoomNeedData>();
    public UserRoomData userRoom;
    private Button mBuyAllBtn;
    private TextView youHave;
    /**
     * Set only when a MAP_OBJECT need was found; updateState then swaps the "you need" label for
     * "you have".
     */
    private boolean needItemMC;
    /**
     * Resolved from the MAP_OBJECT need in initItemNeeds; a non-null value is what makes
     * initStatus pick the collect status, and updateBuyAllButton looks up its artikulId in the
     * inventory.
     */
    private MapArtefactData needMapArt;

    /**
     * Called on the UI thread after a successful room_open; may stay null, in which case nothing
     * is notified.
     */
    private RoomLauncher.OnOpenRoomListener onOpenRoomFunc = null;

    /**
     * STATUS values are only ever compared for equality in onBuyAllButtonClick, so the gap between
     * 2 and 4 has no effect.
     */
    public final int ON_NO_STATUS = 0;
    public final int ON_COLLECT_STATUS = 1;
    public final int ON_BUY_ALL_STATUS = 2;
    public final int ON_OPEN_STATUS = 4;

    /**
     * Chooses which action the needs button runs; written by initStatus, updateBuyAllButton and
     * updateState.
     */
    private int STATUS = ON_NO_STATUS;

    public UnlockRoomWindow(Context context, RoomData room, RoomLauncher roomLauncher)
    {
        super(context, roomLauncher, R.layout.dialog_enter_room_lock);
        MiscFuncs.scaleAll(view);
        
        // On full HD screens the frame loses its layout gravity, and during the tutorial it is
        // pinned at fixed margins (250 left, 100 top), presumably so it lines up with the tutorial
        // overlay. Both casts refer to the same LayoutParams object.
        if (LiquidStorage.isFullHD())
        {
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.frame).getLayoutParams();
            frameLayoutParams.gravity = Gravity.NO_GRAVITY;
            
            if (TutorialManager.getInstance().inTutorial())
            {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.frame).getLayoutParams();
                marginParams.leftMargin = 250;
                marginParams.topMargin = 100;
            }
        }
        
        roomData = room;
        this.context = context;
    }

    @Override
    public void initData()
    {
        // Only roomData.id is needed here; the user room is looked up fresh on each initData call.
        userRoom = RoomDataStorage.getUserRoom(roomData.id);
        needs.addAll(roomData.needs);

        setTextToTextView(R.id.room_title, roomName, true);
        setTextToTextView(R.id.room_descibe_text, roomDescription.trim(), false);

        setTextToTextView(R.id.user_items2_text, Lang.text("ulrw.you_need"), false);

        expVal = setTextToTextViewAndGetIt(R.id.user_reward_exp_val, expValue, false);
        coinsVal = setTextToTextViewAndGetIt(R.id.user_reward_coins_val, moneyValue, false);

        if (roomData.isCellarRoom())
        {
            setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money_silver"), false);
            setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp_enlight"), false);

            ((ImageView) findViewById(R.id.user_reward_exp_star)).setBackgroundResource(R.drawable.icon_exp_cellar);
            ((ImageView) findViewById(R.id.user_reward_coins_icon)).setBackgroundResource(R.drawable.icon_coins_cellar);
        } else
        {
            setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money"), false);
            setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp"), false);            
        }

        setTextToTextView(R.id.user_reward_title, Lang.text("frw.award"), false);
        // Must run after expVal/coinsVal exist, because it ends by rewriting both reward text
        // views.
        updateBonuses();

        setTextToTextView(R.id.room_items_title, Lang.text("orw.canFind"), false);
        ((TextView) findViewById(R.id.zero_loot_txt)).setVisibility(View.INVISIBLE);
        ((HorizontalScrollView) findViewById(R.id.room_items_scroll)).setVisibility(View.VISIBLE);

        LoaderImageView.LoaderImageViewToExist((ImageView) findViewById(R.id.window_mode), "gfx/images/data/room_modes/"
                + modeFileNames.get(modeLabel) + ".png");

        setRoomPic("gfx/images/data/rooms/" + roomPic + ".jpg");

        mBuyAllBtn = (Button) findViewById(R.id.user_items2_button);
        mBuyAllBtn.setTypeface(MapActivity.fgMediumCond);
        
        // initItemNeeds has to come before initStatus, since initStatus reads the needMapArt it
        // sets. It also needs mBuyAllBtn to be assigned already, because it writes the button
        // label.
        initItemNeeds();

        if (roomData.isAvailable())
        {
            mBuyAllBtn.setText(Lang.text("ulrw.open"));
        }

        initStatus();

        // Overrides the status and label from initStatus whenever a need is of type ARTIFACT or
        // MAP_OBJECT, based on what the inventory holds right now.
        updateBuyAllButton();

        GameEvents.addListener(Events.UPDATE_INVENTORY, this);

        // The tutorial listeners are registered only while a tutorial runs, and onGameEvent
        // removes each one after its first event.
        if (TutorialManager.getInstance().inTutorial())
        {
            GameEvents.addListener(Events.TRY_TO_UPDATE_TUTORIAL, this);
            GameEvents.addListener(Events.TRY_TO_VISIBLE_TUTORIAL, this);
            GameEvents.addListener(Events.TUTORIAL_ACTION, this);
        }

        showDropItems(); 
        setDialogControl(false, null, Lang.text("orw.closeBtn"));
    }

    public void setOnUnlockRoomListener(RoomLauncher.OnOpenRoomListener func)
    {
        onOpenRoomFunc = func;
    }

    public void updateState()
    {
        // Has an effect only when the room has become available. The button then always ends in
        // the open state, and a map-object room also gets the "you have" label.
        if (roomData.isAvailable())
        {
            if (needItemMC)
            {
                youHave.setText(Lang.text("ulrw.you_have"));
                STATUS = ON_NO_STATUS; 
            }
            mBuyAllBtn.setText(Lang.text("ulrw.open"));
            STATUS = ON_OPEN_STATUS;
        }
    }

    /**
     * The branch order sets the priority: an available room opens, a room with a map-artefact need
     * collects, and every other room buys.
     */
    private void initStatus()
    {
        if (roomData.isAvailable())
        {
            STATUS = ON_OPEN_STATUS;
        }
        else if (needMapArt != null)
        {
            STATUS = ON_COLLECT_STATUS;
        }
        else
        {
            STATUS = ON_BUY_ALL_STATUS;
        }
    }

    public void initItemNeeds()
    {
        // Both need types draw into the same "items2_item1" slot, so when a room has several needs
        // the last one in the list is the one shown.
        for (RoomNeedData need : needs)
        {
            if (need.type.equals("ARTIFACT"))
            {
                initGraphRWCISlot("items2_item1", need.getArtikulId(), need.getArtikulCount());
                mBuyAllBtn.setText(Lang.text("ulrw.buy_all"));
            }
            else if (need.type.equals("MAP_OBJECT"))
            {
               // Only the first quantity is shown for a map object; its slot is always drawn with
               // a count of 1.
               needMapArt = MapArtefactData.MapArtefactStorage.get().getData(need.getMapArtId());
               initGraphRWCISlot("items2_item1", needMapArt.artikulId, 1);
               
               mBuyAllBtn.setText(Lang.text("ulrw.collect"));
               needItemMC = true;
            }
        }
    }

    /**
     * Stops listening for inventory updates before handing off to the collect dialog, which
     * receives the artefact data and an "fb" flag set to 1.
     */
    private void onCollect()
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("map_artefact_data", needMapArt);
        params.put("fb", 1);
        
        GameEvents.removeListener(Events.UPDATE_INVENTORY, this);
        
        DialogManager.getInstance().showDialog(
                DialogManager.DIALOG_NEW_XMAS_TREE, 
                params, 
                ShowPolicy.getDefaultTouchPolicy());
    }

    /**
     * Runs the network command off the UI thread. The room is recorded as unlocked at the current
     * user level before room_open is sent, so that record does not depend on the command's result.
     */
    private void unlockRoom()
    {
        final RoomData roomDataF = roomData;
        
        new Thread(new Runnable()
        {
            public void run()
            {
                UserEventData.UserEventStorage.get().roomUnlocked(roomDataF.id, UserStorage.getLevel());
                
                // The boss timer and the listener callback run only when the server confirms the
                // opening.
                if (new OpenRoomCommand().room_open(roomDataF.id))
                {
                    BossUtils.startTimerForRoom(roomLauncher.mapArtData);
                    
                    if (onOpenRoomFunc != null)
                    {
                        // The listener touches UI, so it is posted back to the map activity's UI
                        // thread instead of running on this worker thread.
                        LiquidStorage.getMapActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onOpenRoomFunc.onOpenRoomAction();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void onOpen()
    {
        unlockRoom();
        onClickExitRoomButton();
    }

    /**
     * Replays a close-button click through onClick, so it takes the same tutorial check and
     * listener removal as a real tap.
     */
    private void onClickExitRoomButton()
    {
        onClick(findViewById(R.id.bttn_close));
        GameEvents.removeListener(Events.UPDATE_INVENTORY, this);
    }

    /**
     * Asks only for the shortfall of each ARTIFACT need. For example, a need of 5 with 2 already
     * owned adds 3 for that artikul, while needs already met are left out. MAP_OBJECT needs are
     * ignored here.
     */
    private void onBuyAll()
    {
        HashMap<Integer, Integer> needCount = new HashMap<Integer, Integer>();
        HashMap<String, Object> buyOptions = new HashMap<String, Object>();

        for (RoomNeedData need : roomData.needs)
        {
            if (need.type.equals("ARTIFACT"))
            {
                int count = need.getArtikulCount() - InventoryStorage.getItemCnt(need.getArtikulId());
                if (count > 0)
                {
                    needCount.put(need.getArtikulId(), count);
                }

            }
        }

        buyOptions.put("artikuls", needCount);

        new BuyListCommand().tryExecute(LiquidStorage.getCurrentActivity(), buyOptions, new BuyListCommand.BuyResult()
        {
            @Override
            public void getBuyResult(HashMap<String, Object> result)
            {
                // A null result is taken as a failed or cancelled purchase, and the room stays
                // locked.
                if (result != null)
                {
                    onUnlockRoom();
                }

            }
        });
    }

    private void onUnlockRoom()
    {
        unlockRoom();
        onClickExitRoomButton();
    }

    /**
     * Builds the modifier suffixes for experience and money, using the basement skill keys for
     * cellar rooms. For flat experience, a positive skill is added to the room value: 10 plus 5
     * gives " + 15". For the percentage experience bonus and for both money bonuses, a positive
     * skill replaces the room value: 3 gives " + 3%". With neither value above zero, the suffix is
     * empty.
     */
    public void updateBonuses()
    {
        long skillValue;
        
        if (roomData.isCellarRoom())
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0);
        }
        else
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MOD", 0);
        }
        
        if (skillValue > 0)
        {
            expModValue = " + " + (expModRoomValue + skillValue);
        }
        else
        {
            if(expModRoomValue > 0)
            {
                expModValue = " + " + expModRoomValue;
            }
            else
            {
                expModValue = "";
            }
        }

        if (roomData.isCellarRoom())
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP", 0);
        }
        else
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP", 0);
        }
        
        if(skillValue > 0)
        {
            expModPValue = " + " + skillValue + "%";
        }
        else
        {
            if(expModPRoomValue > 0)
            {
                expModPValue = " + " + expModPRoomValue + "%";
            }
            else
            {
                expModPValue = "";
            }
        }

        if (roomData.isCellarRoom())
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0);
        }
        else
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD", 0);
        }
        
        if (skillValue > 0)
        {
            moneyModValue = " + " + skillValue;
        }
        else
        {
            if(moneyModRoomValue > 0)
            {
                moneyModValue = " + " + moneyModRoomValue;
            }
            else
            {                
                moneyModValue = "";
            }
        }

        if (roomData.isCellarRoom())
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT", 0);
        }
        else
        {
            skillValue = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP", 0);
        }
        
        if(skillValue > 0)
        {
            moneyModPValue = " + " + skillValue + "%";
        }
        else
        {
            if(moneyModPRoomValue > 0)
            {
                moneyModPValue = " + " + moneyModPRoomValue + "%";
            }
            else
            {
                moneyModPValue = "";
            }
        }

        updateRewardText();
    }

    public void updateRewardText()
    {
        // Posted to the UI thread so inventory event callbacks can refresh the text whatever
        // thread they arrive on.
        LiquidStorage.getMapActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView textView = (TextView) findViewById(R.id.user_reward_exp_val);
                textView.setText(expValue + expModValue + expModPValue);
                textView = (TextView) findViewById(R.id.user_reward_coins_val);
                textView.setText(moneyValue + moneyModValue + moneyModPValue);
            }
        });
    }

    public void initListener()
    {
        // The same onClick handles the cancel button, the close button and the needs button.
        setOnCancelListener(this);
        ((Button) findViewById(R.id.cancel_bttn)).setOnClickListener(this);
        ((Button) findViewById(R.id.bttn_close)).setOnClickListener(this);
        ((Button) findViewById(R.id.user_items2_button)).setOnClickListener(this);
    }

    /**
     * The last ARTIFACT or MAP_OBJECT need in the list decides STATUS and the label. An ARTIFACT
     * need counts as met only when the owned count reaches the required count.
     */
    private void updateBuyAllButton()
    {
        for (RoomNeedData need : roomData.needs)
        {
            if (need.type.equals("ARTIFACT"))
            {
                // A count at or above the required amount counts as met: an owned 5 against a need
                // of 5 opens.
                if (InventoryStorage.getItemCnt(need.getArtikulId()) >= need.getArtikulCount())
                {
                    STATUS = ON_OPEN_STATUS;
                    mBuyAllBtn.setText(Lang.text("ulrw.open"));
                    continue;
                }

                STATUS = ON_BUY_ALL_STATUS;
                mBuyAllBtn.setText(Lang.text("ulrw.buy_all"));
            }
            else if (need.type.equals("MAP_OBJECT"))
            {
                // Any inventory entry for the artefact counts as collected; the quantity is not
                // checked.
                if (InventoryStorage.getItem(needMapArt.artikulId) != null)
                {
                    STATUS = ON_OPEN_STATUS;
                    mBuyAllBtn.setText(Lang.text("ulrw.open"));
                    continue;
                }

                STATUS = ON_COLLECT_STATUS;

                mBuyAllBtn.setText(Lang.text("ulrw.collect"));
            }
        }
    }

    /**
     * The three checks run one after another on STATUS, not as an else chain.
     */
    private void onBuyAllButtonClick()
    {
        if (STATUS == ON_OPEN_STATUS)
        {
            onOpen();
        }
        if (STATUS == ON_COLLECT_STATUS)
        {
            onCollect();
        }
        if (STATUS == ON_BUY_ALL_STATUS)
        {
            onBuyAll();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.cancel_bttn:
            case R.id.bttn_close:
            {
                // Both close buttons stop inventory updates. During the tutorial the click stops
                // here and is never passed to the base class.
                GameEvents.removeListener(Events.UPDATE_INVENTORY, this);
                
                if(TutorialManager.getInstance().inTutorial())
                {
                    return;
                }
                break;
            }
            case R.id.user_items2_button:
            {
                unlock();
                break;
            }
        }
        super.onClick(view);
    }
    
    private void unlock()
    {
        // Detaches the button's listener first, so further taps cannot start a second open or
        // purchase.
        mBuyAllBtn.setOnClickListener(null);
        Log.v("UnlockRoomWindow", "Room Needs Button!");
        
        // In the tutorial, the step's overlay is removed and its callback fired, and the dialog
        // closes only after the tutorial delay. Otherwise it closes at once. In both cases the
        // status action runs right after this block.
        if (TutorialManager.getInstance().inTutorial() && !TutorialManager.buttonBlocked)
        {
            TutorStep step = TutorialManager.getInstance().getCurrentStep();
            step.removeTutorailView();
            
            if (step.bubbleCallback != null)
            {
                step.bubbleCallback.onTutorBubbleButtonClick();
            }
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                  UnlockRoomWindow.this.dismiss();
                }
            }, TutorialParams.TUTOR_STEP_DELAY_DIALOG);
        }
        else
        {
            dismiss();
        }
        
        onBuyAllButtonClick();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        GameEvents.removeListener(Events.UPDATE_INVENTORY, this);
        super.onCancel(dialog);
    }

    @Override
    public void onTutorialAction()
    {
        // Lets a tutorial action press the needs button through the same path as a user tap.
        super.onTutorialAction();
        unlock();
    }

    @Override
    public void onGameEvent(Events eventType)
    {
        if (eventType == Events.UPDATE_INVENTORY)
        {
            updateBonuses();
        }
        else if (eventType==Events.TRY_TO_UPDATE_TUTORIAL)
        {
            // Each tutorial event is handled once, and the listener is removed as soon as it
            // fires.
            onTutorialStepUpdate(com.elravo.mmandroid.components.tutorial.TutorialParams.Class.UnlockRoomWindow);
            GameEvents.removeListener(Events.TRY_TO_UPDATE_TUTORIAL, this);
        }
        else if (eventType==Events.TRY_TO_VISIBLE_TUTORIAL)
        {
            onTutorialStepVisible();
            GameEvents.removeListener(Events.TRY_TO_VISIBLE_TUTORIAL, this);
        }
        else if (eventType == Events.TUTORIAL_ACTION)
        {
            onTutorialAction();
            GameEvents.removeListener(Events.TUTORIAL_ACTION, this);
        }
    }
}
