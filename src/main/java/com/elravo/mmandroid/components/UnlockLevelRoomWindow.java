/*
 * A window for a room that is locked by player level. initData fills in the room's texts, required
 * level, reward values, drop items and images, with separate labels, icons and skill keys for
 * cellar rooms. It shows the unlock-for-price button only when the room's status is 1. That button
 * opens a room-confirm dialog carrying a callback; on success the callback closes this window,
 * fires the open listener, records the unlock event and tops up the room's missing artifacts.
 * updateBonuses rebuilds the reward text from skill totals summed over the inventory.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomNeedData;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class UnlockLevelRoomWindow extends BaseRoomWindow implements View.OnClickListener
{

    /**
     * Looked up in initData by roomData.id, so it is null until initData runs.
     */
    public UserRoomData          userRoom;

    /**
     * Stays null until setOnUnlockRoomListener is called; unlockRoom checks it before calling.
     */
    private RoomLauncher.OnOpenRoomListener onOpenRoomFunc = null;

    private RoomData             roomData;
    private Context              context;

    public UnlockLevelRoomWindow( final Context context, RoomData roomData, RoomLauncher parent )
    {
        super( context, parent, R.layout.dialog_enter_room_lock_level );
        // Scales the view built by the superclass constructor before any data is filled in.
        MiscFuncs.scaleAll( view );
        this.roomData = roomData;
        this.context = context;
    }

    @Override
    public void initData()
    {
        // roomName, roomDescription, expValue, moneyValue and the mod fields used below are
        // inherited; this class only reads and formats them.
        userRoom = RoomDataStorage.getUserRoom( roomData.id );

        // Present data from the database
        // Set room title using roomName (overflowing)
        setTextToTextView( R.id.room_title, roomName, true );
        // Set room description  using roomDescription
        setTextToTextView( R.id.room_descibe_text, roomDescription.trim(), false );
        // Set room level using roomData.levelMin
        setTextToTextView( R.id.room_needs_level_val, Integer.toString( roomData.levelMin ), false );
        // Text prompt appears in blue square
        setTextToTextView( R.id.room_needs_text, Lang.text( "ulrw.you_need2" ), false );
        // Show word level
        setTextToTextView( R.id.room_needs_level, Lang.text( "char.lvl" ), false );

        
        // Experiance Value
        expVal = setTextToTextViewAndGetIt( R.id.user_reward_exp_val, expValue, false );
        // Coin Value
        coinsVal = setTextToTextViewAndGetIt( R.id.user_reward_coins_val, moneyValue, false );
        // Set appropriate text and icon for different types of ...
        if ( roomData.isCellarRoom() )
        {
            // Cellar rooms reward different currencies, so both labels and both icons are swapped;
            // normal rooms keep the layout's icons.
            setTextToTextView( R.id.user_reward_coins, Lang.text( "orw.money_silver" ), false );
            setTextToTextView( R.id.user_reward_exp, Lang.text( "orw.exp_enlight" ), false );
            ( (ImageView) findViewById( R.id.user_reward_exp_star ) ).setBackgroundResource( R.drawable.icon_exp_cellar );
            ( (ImageView) findViewById( R.id.user_reward_coins_icon ) ).setBackgroundResource( R.drawable.icon_coins_cellar );
        } else
        {
            setTextToTextView( R.id.user_reward_coins, Lang.text( "orw.money" ), false );
            setTextToTextView( R.id.user_reward_exp, Lang.text( "orw.exp" ), false );
        }
        // Set labels
        // Set "Reward: word
        setTextToTextView( R.id.user_reward_title, Lang.text( "frw.award" ), false );
        // Set "Looted in the room" - "Can find:"
        setTextToTextView( R.id.room_items_title, Lang.text( "orw.canFind" ), false );

        // Must run after expVal and coinsVal are assigned above, because updateRewardText writes
        // into those views.
        updateBonuses();

        // Hide the empty-loot label
        ( (TextView) findViewById( R.id.zero_loot_txt ) ).setVisibility( View.INVISIBLE );

        // Show scroller with items
        ( (HorizontalScrollView) findViewById( R.id.room_items_scroll ) ).setVisibility( View.VISIBLE );
        // The mode image path is built from modeFileNames looked up by modeLabel; the room picture
        // uses roomPic with a .jpg extension.
        LoaderImageView.LoaderImageViewToExist( (ImageView) findViewById( R.id.window_mode ), "gfx/images/data/room_modes/" + modeFileNames.get( modeLabel ) + ".png" );
        LoaderImageView.LoaderImageViewToExist( (ImageView) findViewById( R.id.roompic ), "gfx/images/data/rooms/" + roomPic + ".jpg" );

        // Set the items that drop in the Loot section
        showDropItems();

        setDialogControl( false, null, Lang.text( "orw.closeBtn" ) );

        // Only status 1 shows the unlock price; any other status hides the button, its text and
        // its icon together.
        if ( roomData.getStatus() == 1 )
        {
            setTextToTextView( R.id.room_needs_button_text, Lang.text( "ulrw.unlock_for" ) + " " + roomData.openPrice,
                    false );
        } else
        {
            ( (RelativeLayout) findViewById( R.id.room_needs_button ) ).setVisibility( View.GONE );
            ( (TextView) findViewById( R.id.room_needs_button_text ) ).setVisibility( View.GONE );
            ( (ImageView) findViewById( R.id.room_needs_button_icon ) ).setVisibility( View.GONE );
        }

        if ( LiquidStorage.isFullHD() )
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ( (RelativeLayout) findViewById( R.id.ulrw ) ).getLayoutParams();
            // The existing layout params object is changed in place to drop the centering gravity
            // on full-HD screens.
            params.gravity = Gravity.NO_GRAVITY;
        }
    }

    private void onClickExitRoomButton()
    {
        // Closing goes through onClick with the close button, so the superclass's close handling
        // runs exactly as it does for a real tap.
        onClick( findViewById( R.id.bttn_close ) );
    }

    /**
     * Listener called when the room gets unlocked.
     */
    public void setOnUnlockRoomListener( RoomLauncher.OnOpenRoomListener listener )
    {
        onOpenRoomFunc = listener;
    }

    private void unlockRoom()
    {
        if ( onOpenRoomFunc != null ) onOpenRoomFunc.onOpenRoomAction();
        // The unlock event records the room id and the user's level at the moment of unlocking.
        UserEventData.UserEventStorage.get().roomUnlocked( roomData.id, UserStorage.getLevel() );
    }

    /**
     * For each ARTIFACT need, the shortfall n = required count minus count already held is created
     * in the inventory. Example: need 3, hold 1 gives n = 2; holding 3 or more adds nothing. A map
     * holds one "artifacts_add" value, so a pending shortfall is flushed before the next one is
     * stored.
     */
    private void addKeyToInventory()
    {
        HashMap<String, Object> options = new HashMap<String, Object>();
        for ( RoomNeedData roomItemNeed : roomData.needs )
            if ( roomItemNeed.type.equals( "ARTIFACT" ) )
            {
                int n = roomItemNeed.getArtikulCount() - InventoryStorage.getItemCnt( roomItemNeed.getArtikulId() );
                if ( n > 0 )
                {
                    if ( options.containsKey( "artifacts_add" ) )
                    {
                        // Flushes the previous artifact's shortfall to the inventory, then starts
                        // a fresh map for the next one.
                        new InventoryCollection( options ).addToInventory( true );
                        options = new HashMap<String, Object>();
                    }
                    options.put( "artifacts_add", Artifact.artifact_create( roomItemNeed.getArtikulId(), n ) );
                }
            }

        // Applies the last pending shortfall; with no shortfall at all, an empty options map is
        // still applied.
        InventoryCollection invUpdate = new InventoryCollection( options );
        invUpdate.addToInventory( true );
    }

    private void onBuy()
    {
        // These keys are the ones the UnlockRoomConfirmWindow constructor reads; "type" is not
        // set, so that window keeps its default ROOM_TYPE.
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put( "room_id", roomData.id );
        options.put( "open_price", roomData.openPrice );
        options.put( "on_open_listener", new OnUnlockRoomLevelListener() {
            @Override
            public void onUnlockRoomLevel()
            {
                onBuyOk();
            }
        } );

        // A new dialog layer is opened before the confirm dialog is shown.
        DialogManager.getInstance().addNewLayer( UnlockLevelRoomWindow.class.getName() );
        DialogManager.getInstance().showDialog( DialogManager.DIALOG_ROOM_CONFIRM, options, DialogManager.ShowPolicy.getDefaultTouchPolicy() );
    }

    private void onBuyOk()
    {
        // Order: this window closes first, then the open listener and the event log run, and only
        // then are the missing keys added.
        onClickExitRoomButton();
        unlockRoom();
        addKeyToInventory();
    }

    /**
     * For each of four modifiers, the cellar or normal skill key is chosen, then a positive
     * inventory total takes precedence over the room's own value. Flat experience adds both: room
     * 5 plus artifacts 3 gives " + 8". Flat money and both percentages use the artifact total
     * alone: money 4 with room 10 gives " + 4". A zero or negative total with no room value gives
     * "".
     */
    public void updateBonuses()
    {
        long expMod;
        if ( roomData.isCellarRoom() ) {
            expMod = InventoryStorage.getTotalSkillValueNew( "ROOM_ENL_MOD", 0 );
        }
        else {
            expMod = InventoryStorage.getTotalSkillValueNew( "ROOM_EXP_MOD", 0 );
        }

        // count bonusexp from artefacts
        if ( expMod > 0 ) expModValue = " + " + ( expModRoomValue + expMod );
        else if ( expModRoomValue > 0 ) expModValue = " + " + expModRoomValue;
        else expModValue = "";

        long expModP;
        if ( roomData.isCellarRoom() ) {
            expModP = InventoryStorage.getTotalSkillValueNew( "ROOM_ENL_MODP", 0 );
        }
        else {
            expModP = InventoryStorage.getTotalSkillValueNew( "ROOM_EXP_MODP", 0 );
        }

        // count bonusexp from artefacts
        if ( expModP > 0 ) expModPValue = " + " + expModP + "%";
        else if ( expModPRoomValue > 0 ) expModPValue = " + " + expModPRoomValue + "%";
        else expModPValue = "";

        long moneyMod;
        if ( roomData.isCellarRoom() ) {
            moneyMod = InventoryStorage.getTotalSkillValueNew( "ROOM_MONEY_MOD_BASEMENT", 0 );
        }
        else {
            moneyMod = InventoryStorage.getTotalSkillValueNew( "ROOM_MONEY_MOD", 0 );
        }

        // count moneybonus from artefacts
        if ( moneyMod > 0 ) moneyModValue = " + " + moneyMod;
        else if ( moneyModRoomValue > 0 ) moneyModValue = " + " + moneyModRoomValue;
        else moneyModValue = "";

        long moneyModP;
        if ( roomData.isCellarRoom() ) {
            moneyModP = InventoryStorage.getTotalSkillValueNew( "ROOM_MONEY_MODP_BASEMENT", 0 );
        }
        else {
            moneyModP = InventoryStorage.getTotalSkillValueNew( "ROOM_MONEY_MODP", 0 );
        }

        // count moneybonus from artefacts
        if ( moneyModP > 0 ) moneyModPValue = " + " + moneyModP + "%";
        else if ( moneyModPRoomValue > 0 ) moneyModPValue = " + " + moneyModPRoomValue + "%";
        else moneyModPValue = "";

        updateRewardText();
    }

    public void updateRewardText()
    {
        // The parts are joined without separators: "100", " + 8" and " + 10%" show as "100 + 8 +
        // 10%".
        expVal.setText( expValue + expModValue + expModPValue );
        coinsVal.setText( moneyValue + moneyModValue + moneyModPValue );
    }

    /**
     * Wires the cancel, close and unlock-price controls to this window's onClick.
     */
    public void initListener()
    {
        ( (Button) findViewById( R.id.cancel_bttn ) ).setOnClickListener( this );
        ( (Button) findViewById( R.id.bttn_close ) ).setOnClickListener( this );

        ( (RelativeLayout) findViewById( R.id.room_needs_button ) ).setOnClickListener( this );
    }

    @Override
    public void onClick( View v )
    {
        // Only the unlock-price button has its own action; every click, including this one, then
        // falls through to the superclass handler.
        switch ( v.getId() ) {
        case R.id.room_needs_button:
            Log.v( "UnlockLevelRoomWindow", "Room Needs Button!" );
            onBuy();
            break;

        default:
            break;
        }
        super.onClick( v );
    }

    /**
     * Called by the confirm dialog once the room was opened for real money.
     */
    public static interface OnUnlockRoomLevelListener
    {
        public void onUnlockRoomLevel();
    }
}
