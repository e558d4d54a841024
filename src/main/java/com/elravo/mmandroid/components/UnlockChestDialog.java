/*
 * A dialog offering two ways to open a chest artifact: pay real money or ask a friend. The
 * constructor inflates the layout and looks up its views, then runs init only when params.art is
 * present; otherwise it shows an error box and no button listeners are wired. Buying checks the
 * balance, deducts the price, applies the chest's action bonus, removes one chest and reports new
 * items to the map. Asking opens a friend picker whose callback posts a wall message and removes
 * the chest without a bonus. Cancelling detaches every listener.
 */
package com.elravo.mmandroid.components;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.params.UnlockChestParams;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.HashMap;

public class UnlockChestDialog extends AmuletWindow implements DialogInterface.OnCancelListener
{

    /**
     * The unlock price in real money, read in init from the artifact's CHEST_OPEN_PRICE skill; it
     * stays 0 when init is skipped.
     */
    private int                  money_amount;
    private TextView             descr;
    private TextView             info;

    private LinearLayout         buyBtn;
    private TextView             buyBtnText;
    private TextView             buyBtnCount;
    private Button              askBtn;

    private ImageView            chestImg;
    private ImageView            askImg;

    private UnlockChestParams    params;

    public UnlockChestDialog( UnlockChestParams params )
    {
        super( LiquidStorage.getMapActivity() );
        View layout = setContent( R.layout.dialog_unlock_chest );

        descr = (TextView) layout.findViewById( R.id.text_descr );
        info = (TextView) layout.findViewById( R.id.text_info );
        buyBtn = (LinearLayout) layout.findViewById( R.id.btn_buy );
        buyBtnText = (TextView) layout.findViewById( R.id.btn_buy_text );
        buyBtnCount = (TextView) layout.findViewById( R.id.btn_buy_count );
        askBtn = (Button) layout.findViewById( R.id.btn_ask );

        chestImg = (ImageView) layout.findViewById( R.id.img_chest );
        askImg = (ImageView) layout.findViewById( R.id.img_friend );

        this.params = params;

        // With no artifact, init never runs, so the buttons keep no listener and only the error
        // message box appears.
        if ( this.params.art == null )
            MessageBox.showMessage( Lang.text( "srv_error_artikul_not_found" ), Lang.text( "email.error" ) );
        else init();
    }

    private void init()
    {
        money_amount = params.art.getSkillValue( "CHEST_OPEN_PRICE" );

        setTitle( Lang.text( "chestOpen.title" ) );
        setImage( "gfx/images/data/npc/Quests_Avatar_Katarina.png" );
        // Only the red button is used, as a plain close; the blue one is hidden.
        mBlueButton.setVisibility( View.GONE );
        mRedButton.setText( Lang.text( "close_word" ) );

        descr.setText( String.format( Lang.text( "chestOpen.message" ), Lang.text( params.art.title ) ) );
        info.setText( Lang.text( "chestOpen.descr" ) );
        askBtn.setText( Lang.text( "btn.ask" ) );
        buyBtnText.setText( Lang.text( "gifts.btnUnlockFor" ) );
        buyBtnCount.setText( Integer.toString( money_amount ) );

        LoaderImageView.LoaderImageViewToExist( chestImg, params.art.getFullFileName() );
        LoaderImageView.LoaderImageViewToExist( askImg, "gfx/images/data/quests/icons/Coll_Help_s.png" );

        initListener();
    }

    private void initListener()
    {
        // The dialog itself is the listener for all three buttons, and onClick tells them apart by
        // view id.
        buyBtn.setOnClickListener( this );
        askBtn.setOnClickListener( this );
        mRedButton.setOnClickListener( this );
    }

    private void unlockChest()
    {
        // The comparison is strict, so an exact balance is enough: a price of 10 with 10 real
        // money goes to the purchase branch.
        if ( money_amount > UserStorage.getRealMoney() ) DialogManager.getInstance().showDialog( DialogManager.DIALOG_NEED_MONEY, null,
                DialogManager.ShowPolicy.getDefaultTouchPolicy() );
        else
        {
            // The negative amount deducts the chest price from the user's money before any items
            // change.
            UserStorage.doAddMoney( 2, -money_amount );
            SoundManager.playFX( "Music_Purchase" );

            // Inventory is updated before callbackBuy runs and before the dialog is cancelled.
            onUnlockChest();
            if ( params.callbackBuy != null ) params.callbackBuy.onClick();
            cancel();
        }
    }

    private void onUnlockChest()
    {
        // Applies the chest's action bonus with an empty Integer map. The returned map becomes the
        // inventory update, so rewards and removal go through one InventoryCollection.
        HashMap<String, Object> bonus = Bonus.bonus_apply( params.art.actionBonusId,
                new HashMap<String, Integer>(), true );
        // One chest of this artifact id is removed in the same update that grants the bonus.
        bonus.put( "artifacts_del", Artifact.artifact_remove( params.art.id, 1, 0 ) );
        InventoryCollection invUpdate = new InventoryCollection( bonus );
        invUpdate.addToInventory( false );
        // Only the items the update added are passed on to be placed on the map.
        MapDropItemManager.addInvAddedOnMap( invUpdate.getAdded() );
    }

    private void askFriend()
    {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put( "artikulId", params.art.id );

        FriendGiftItem.OnChooseFriend callback = new FriendGiftItem.OnChooseFriend() {

            public boolean onChoose( int user_id )
            {
                // The chest's artifact id is passed to the wall post as a string, together with
                // the chosen friend's id.
                new WallMessagePost( getContext() ).addChestOpen( user_id, Integer.toString( params.art.id ) );

                onAskFriend();

                // On this path the dialog is cancelled before callbackAsk runs, the reverse of the
                // buy path.
                cancel();
                if ( params.callbackAsk != null ) params.callbackAsk.onClick();
                return true;
            }
        };
        options.put( "callback", callback );
        DialogManager.getInstance().showDialog( DialogManager.DIALOG_FRIEND_CHOOSE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy() );
    }

    private void onAskFriend()
    {
        HashMap<String, Object> bonus = new HashMap<String, Object>();
        // The chest is removed without applying any bonus; unlike the buy path, addToInventory
        // gets true here.
        bonus.put( "artifacts_del", Artifact.artifact_remove( params.art.id, 1, 0 ) );
        InventoryCollection invUpdate = new InventoryCollection( bonus );
        invUpdate.addToInventory( true );
    }

    @Override
    public void onClick( View v )
    {
        // The base class handles the click first; the switch then runs this dialog's own actions.
        super.onClick( v );
        switch ( v.getId() ) {
        case R.id.bttn_red:
            cancel();
            break;

        case R.id.btn_buy:
            unlockChest();
            break;

        case R.id.btn_ask:
            askFriend();
            break;
        }
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        // Clearing the listeners means a later tap cannot start a second purchase or friend
        // request once the dialog is cancelled.
        buyBtn.setOnClickListener( null );
        askBtn.setOnClickListener( null );
        mRedButton.setOnClickListener( null );
    }
}
