/*
 * Builds and drives the game's bottom menu and the panel of stats shown while visiting another
 * player. The constructor looks up every view once, picks the HD or standard menu panel and the
 * 600 or 800 guest panel, sets localized captions and makes this object the click listener of
 * every button and touch frame. setFriendText and setFriendValues later fill that guest panel from
 * OtherUserStorage. onClick maps view ids to dialogs or windows and ignores all taps while a
 * tutorial runs. The badge setters and showMC update the menu afterwards.
 */
package com.elravo.mmandroid;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.bosswall.BossWallPost;
import com.elravo.mmandroid.commands.serverlogic.Reputation;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.TopWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.HashMap;

/**
 * One instance per activity; it keeps the menu views it found in the constructor and acts as the
 * click listener for each view it wired.
 */
public class MenuController implements View.OnClickListener{
    private static String TAG = "Menu";
    private Activity activity;
    private FrameLayout menuLayout;
    private ImageView friendAvatar;
    /**
     * The nine guest-panel value views stay null when neither guest panel is in the layout, so
     * every write to them goes through setTextToTextView, which skips nulls.
     */
    private TextView friendName, stars, hearts, messagesBadge, inventoryBadge, experience, energy, strength, friends, helpers, profession,
            rooms, collections,   artifacts;
    private Button ratingButton, achievButton, expeditionButton;
    
    /**
     * Buttons, touch frames and captions found here are dereferenced without a null check, so the
     * activity's content view must already hold every one of these ids, or a NullPointerException
     * is thrown.
     */
    public MenuController(Activity activity)
    {
        this.activity = activity;
        
        // Every later menuLayout.findViewById searches only the chosen panel, so the HD and
        // standard menu layouts must use the same child ids.
        if(LiquidStorage.isFullHD()){
            menuLayout = (FrameLayout)activity.findViewById(R.id.menu_panel_hd);
        }else{
            menuLayout = (FrameLayout)activity.findViewById(R.id.menu_panel);
        }
        menuLayout.setVisibility(View.VISIBLE);

        friendAvatar = (ImageView)activity.findViewById(R.id.friend_avatar);
        friendName = (TextView)activity.findViewById(R.id.friendname);
        
        stars = (TextView)activity.findViewById(R.id.stars);
        hearts = (TextView)activity.findViewById(R.id.hearts);    
        messagesBadge=(TextView)menuLayout.findViewById(R.id.messages_badge);
        // Both badges start with empty text in the big font, and their visibility is not changed
        // here; setMessagesCount and setNewInventoryCount hide or show them later.
        setTextToTextView(messagesBadge, "", true);
        
        inventoryBadge=(TextView)menuLayout.findViewById(R.id.inventory_badge);
        setTextToTextView(inventoryBadge, "", true);
        
        RelativeLayout grp = null;
        // Screens taller than SCR_HEIGHT_FOR_CHANGE_VIEWS get the 800 panel and the rest get the
        // 600 one; setFriendText repeats the same test so that labels and values land in the same
        // panel.
        if (LiquidStorage.SCR_HEIGHT > LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS){
            grp = (RelativeLayout)activity.findViewById(R.id.guest_right_bottom_panel_800);
        }else{
            grp = (RelativeLayout)activity.findViewById(R.id.guest_right_bottom_panel_600);
        }
         
        if (grp != null)
        {
            experience = (TextView)grp.findViewById(R.id.experience_value);
            energy = (TextView)grp.findViewById(R.id.energy_value);
            strength = (TextView)grp.findViewById(R.id.strength_value);
            friends = (TextView)grp.findViewById(R.id.friends_value);
            helpers = (TextView)grp.findViewById(R.id.helpers_value);
            profession = (TextView)grp.findViewById(R.id.profession_value);
            rooms = (TextView)grp.findViewById(R.id.rooms_value);
            collections = (TextView)grp.findViewById(R.id.collections_value);
            artifacts = (TextView)grp.findViewById(R.id.artifacts_value);
        }
        
        // Captions use this medium face in bold, while values written through setTextToTextView
        // use the demi face when big is true.
        Typeface tf = MapActivity.fgMediumCond;
        
        // менюшка
        ((Button)menuLayout.findViewById(R.id.button_inventory)).setOnClickListener(this);
        ((Button)menuLayout.findViewById(R.id.button_shop)).setOnClickListener(this);
        ((Button)menuLayout.findViewById(R.id.button_collections)).setOnClickListener(this);
        ((Button)menuLayout.findViewById(R.id.button_gifts)).setOnClickListener(this);
        ((Button)menuLayout.findViewById(R.id.button_messages)).setOnClickListener(this);
        ((Button)menuLayout.findViewById(R.id.button_friends)).setOnClickListener(this);
        
        ((Button)activity.findViewById(R.id.gbutton_collections)).setOnClickListener(this);
        ((TextView)activity.findViewById(R.id.gcollections_text)).setText(Lang.text("collection.header"));
        ((TextView)activity.findViewById(R.id.gcollections_text)).setTypeface(tf, Typeface.BOLD);
        ((FrameLayout)activity.findViewById(R.id.gtouch_collections)).setOnClickListener(this);
        
        ((Button)activity.findViewById(R.id.gbutton_gifts)).setOnClickListener(this);
        ((TextView)activity.findViewById(R.id.ggifts_text)).setText(Lang.text("gifts.header"));
        ((TextView)activity.findViewById(R.id.ggifts_text)).setTypeface(tf, Typeface.BOLD);
        ((FrameLayout)activity.findViewById(R.id.gtouch_gifts)).setOnClickListener(this);

        // The rating entry has only a button and no touch frame, so only the button itself reacts.
        ratingButton = (Button)menuLayout.findViewById(R.id.button_rating);
        ratingButton.setOnClickListener(this);
        achievButton =  (Button)menuLayout.findViewById(R.id.button_achiev);
        ((FrameLayout)menuLayout.findViewById(R.id.touch_achiev)).setOnClickListener(this);
        achievButton.setOnClickListener(this);
        ((Button)menuLayout.findViewById(R.id.button_wall)).setOnClickListener(this);
        
        ((Button)activity.findViewById(R.id.gbutton_wall)).setOnClickListener(this);
        ((TextView)activity.findViewById(R.id.gwall_text)).setText(Lang.text("soc_wall_title"));
        ((TextView)activity.findViewById(R.id.gwall_text)).setTypeface(tf, Typeface.BOLD);
        ((FrameLayout)activity.findViewById(R.id.gtouch_wall)).setOnClickListener(this);
        
        ((Button)activity.findViewById(R.id.gbutton_achiev)).setOnClickListener(this);
        ((TextView)activity.findViewById(R.id.gachiev_text)).setText(Lang.text("achievements.header"));
        ((TextView)activity.findViewById(R.id.gachiev_text)).setTypeface(tf, Typeface.BOLD);
        ((FrameLayout)activity.findViewById(R.id.gtouch_achiev)).setOnClickListener(this);
        
        expeditionButton=(Button)menuLayout.findViewById(R.id.button_expedition);
        ((FrameLayout)menuLayout.findViewById(R.id.touch_expedition)).setOnClickListener(this);
        expeditionButton.setOnClickListener(this);
        // The expedition entry is left enabled at every level; the level limit is checked in
        // onClick, which shows a message instead of disabling the button.
        expeditionButton.setEnabled(true);
        
        ((TextView)menuLayout.findViewById(R.id.inventory_text)).setText(Lang.text("char.screen"));
        ((TextView)menuLayout.findViewById(R.id.inventory_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.shop_text)).setText(Lang.text("shop.header"));
        ((TextView)menuLayout.findViewById(R.id.shop_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.collections_text)).setText(Lang.text("collection.header"));
        ((TextView)menuLayout.findViewById(R.id.collections_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.gifts_text)).setText(Lang.text("gifts.header"));
        ((TextView)menuLayout.findViewById(R.id.gifts_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.messages_text)).setText(Lang.text("info_title"));
        ((TextView)menuLayout.findViewById(R.id.messages_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.friend_text)).setText(Lang.text("soc_friends_tab_text"));
        ((TextView)menuLayout.findViewById(R.id.friend_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.rating_text)).setText(Lang.text("ratings_title"));
        ((TextView)menuLayout.findViewById(R.id.rating_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.match_text)).setText(Lang.text("achievements.header"));
        ((TextView)menuLayout.findViewById(R.id.match_text)).setTypeface(tf, Typeface.BOLD);
        ((TextView)menuLayout.findViewById(R.id.wall_text)).setText(Lang.text("soc_wall_title"));
        ((TextView)menuLayout.findViewById(R.id.wall_text)).setTypeface(tf, Typeface.BOLD);
        // Kept in a local so its size can be reduced below for German.
        TextView expeditionText =((TextView)menuLayout.findViewById(R.id.expedition_text));
        expeditionText.setText(Lang.text("map_obj.95.title"));
        expeditionText.setTypeface(tf, Typeface.BOLD);
        
        // для немецкого языка уменьшаем размер надписи
        if(Lang.getLocale().equals("de"))
            expeditionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11);
    }
    
    /**
     * Writes only the label captions, in the medium face; the values come from setFriendValues.
     * Labels are looked up on each call instead of being cached, and nothing happens when neither
     * guest panel exists.
     */
    public void setFriendText()
    {
        RelativeLayout grp = null;
        if (LiquidStorage.SCR_HEIGHT > LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS){
            grp = (RelativeLayout)activity.findViewById(R.id.guest_right_bottom_panel_800);
        }else{
            grp = (RelativeLayout)activity.findViewById(R.id.guest_right_bottom_panel_600);
        }    
        if (grp != null)
        {
            setTextToTextView(R.id.experience_label, grp, Lang.text("exp"), false);
            setTextToTextView(R.id.energy_label, grp, Lang.text("char.ener"), false);
            setTextToTextView(R.id.strength_label, grp, Lang.text("char.stam"), false);
            setTextToTextView(R.id.friends_label, grp, Lang.text("char.friends"), false);
            setTextToTextView(R.id.helpers_label, grp, Lang.text("helpers"), false);
            setTextToTextView(R.id.profession_label, grp, Lang.text("otherplayer.proff.header"), false);
            setTextToTextView(R.id.rooms_label, grp, Lang.text("char.rooms"), false);
            setTextToTextView(R.id.collections_label, grp, Lang.text("char.colls"), false);
            setTextToTextView(R.id.artifacts_label, grp, Lang.text("char.artif"), false);
        }
    }

    /**
     * Reads every value from OtherUserStorage, so it must run after that storage holds the visited
     * player's data. friendAvatar is used without a null check, unlike the other views.
     */
    public void setFriendValues()
    {
            friendAvatar.setBackgroundResource(UserSocialInfoData.getAvatarResourceId(OtherUserStorage.getAvatarId()));
            
            setTextToTextView(friendName, OtherUserStorage.getName(), true);

            setTextToTextView(stars, String.valueOf(OtherUserStorage.level), true);
            // Shows the id of the reputation tier that reputation_by_val returns for the raw
            // reputation, not the raw number.
            setTextToTextView(hearts, String.valueOf(Reputation.reputation_by_val(OtherUserStorage.getReputation()).id), true);
            setTextToTextView(experience, String.valueOf(OtherUserStorage.getExperience()), true);
            setTextToTextView(energy, OtherUserStorage.getEnergy() + "/" + OtherUserStorage.getEnergyMax() , true);
            setTextToTextView(strength, OtherUserStorage.getStrength() + "/" + OtherUserStorage.getStrengthMax(), true);
            setTextToTextView(friends, String.valueOf(OtherUserStorage.getFriendsCount()), true);
            setTextToTextView(helpers, String.valueOf(OtherUserStorage.getHelpersCount()), true);
            setTextToTextView(profession, Lang.text(FriendStorage.getProfession(OtherUserStorage.getProfessionId()).title), true);
            // The room total is a fixed 15, so 7 rooms show as "7/15".
            setTextToTextView(rooms, OtherUserStorage.getRoomsCount()+"/15", true);
            
            // The total comes from the set list for the current map kind, which isOnCellarMap
            // selects. A count of zero shows a bare "0" instead of "0/N"; 3 of 20 sets shows
            // "3/20".
            int collectionsAll = SetStorage.getItemsList(LiquidStorage.isOnCellarMap()).size();
            int cols = OtherUserStorage.getCollectionsCount();
            String res;
            if(cols == 0)
                res = "0";
            else
                res = String.valueOf(cols)+"/"+String.valueOf(collectionsAll);
            setTextToTextView(collections, res, true);
            
            // Artifacts follow the same zero rule and reuse cols and res from the collections
            // step.
            int artifactsAll = SetStorage.getArtifactsList(LiquidStorage.isOnCellarMap()).size();
            cols = OtherUserStorage.getArtifactsCount();
            if(cols == 0)
                res = "0";
            else
                res = String.valueOf(cols)+"/"+String.valueOf(artifactsAll);
            setTextToTextView(artifacts, res, true);
    }
    
    /**
     * A null view is skipped, which lets the guest-panel values stay unset when no guest panel was
     * found.
     */
    protected void setTextToTextView(TextView tv, String value, boolean big) {
        if (tv != null) {
            tv.setText(value);
            tv.setTypeface(big ? MapActivity.fgDemiCond : MapActivity.fgMediumCond);
        }
    }

    /**
     * Looks the view up inside parent on every call; parent itself must not be null, though a
     * missing id is skipped.
     */
    protected void setTextToTextView(int id, View parent, String value, boolean big) {
        TextView v = (TextView) parent.findViewById(id);
        if (v != null) {
            v.setText(value);
            v.setTypeface(big ? MapActivity.fgDemiCond : MapActivity.fgMediumCond);
        }
    }

    @Override
    public void onClick(View v) {
        // While a tutorial is active every tap is dropped before the switch and before logging, so
        // no menu dialog can open over it.
        if (TutorialManager.getInstance().inTutorial())
        {
            return;
        }
        int id = v.getId();
        Log.d(TAG, "ButtonClick v.getId()="+id);
        
        // Read once per click; only the gifts and friends branches use it, to decide whether the
        // user must register first.
        UserSocialInfoData socInfo = UserStorage.getSocialInfo();
        
        switch(v.getId()){
        case R.id.button_inventory:
        {
            // Inventory, shop and messages open with the TRYSHOW policy plus the two flags, unlike
            // collections and achievements, which use the default touch policy.
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_INVENTORY, null, DialogManager.ShowPolicy.TRYSHOW, false, true);
            break;
        }
        case R.id.button_shop:
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_STORE, null, DialogManager.ShowPolicy.TRYSHOW, false, true);
            break;
        }
        case R.id.button_messages:
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_MESSAGES, null, DialogManager.ShowPolicy.TRYSHOW, false, true);
            break;
        }
        case R.id.button_collections:
        case R.id.gbutton_collections:
        case R.id.gtouch_collections:
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_COLLECTIONS, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            break;
        }
        case R.id.button_gifts:
        case R.id.gbutton_gifts:
        case R.id.gtouch_gifts:
        {
            // A missing social record or an id of 0 counts as not registered. The register dialog
            // then opens in mode 1 with a listener, and once names change that listener opens the
            // gifts dialog, so gifts are reached only after registering.
            if (socInfo == null || socInfo.id == 0)
            {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("mode", 1);
                data.put("listener", 
                         new RegisterDialog.OnNamesChangeListener()
                         {
                            @Override
                            public void onNamesChanged()
                            {
                                DialogManager.getInstance().showDialog(DialogManager.DIALOG_GIFTS, null, DialogManager.ShowPolicy.TRYSHOW, false, true);
                            }
                         });
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, data, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
            else
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_GIFTS, null, DialogManager.ShowPolicy.TRYSHOW, false, true);
            break;
        }
        case R.id.button_wall:
        case R.id.gbutton_wall:
        case R.id.gtouch_wall:
        {
            // A new wall window object is built on each tap, so nothing carries over from one
            // opening to the next.
            new WallMessagePost(activity).showWallWindow();
            break;
        }
        case R.id.button_rating:
        {
            TopWindow.tryShowTops();
            break;
        }
        case R.id.button_achiev:
        case R.id.touch_achiev:
        {
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_ACHIEV, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            break;
        }
        // Achievement taps on the guest panel only show a blocked message; the menu's own
        // achievement button is handled in the case above.
        case R.id.gbutton_achiev:
        case R.id.gtouch_achiev:
        {
            MessageBox.showMessage(Lang.text("menu.blocked_fights"), Lang.text("menu.blocked_fights_title"));
            Log.d(TAG, "Friend Achiev touched");
            break;
        }
        case R.id.button_friends:
        {
            // Uses the same registration gate as gifts, but the friends dialog is opened with the
            // default enqueue policy both right away and after registering.
            if (socInfo == null || socInfo.id == 0)
            {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("mode", 1);
                data.put("listener", 
                         new RegisterDialog.OnNamesChangeListener()
                         {
                            @Override
                            public void onNamesChanged()
                            {
                                DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                            }
                         });
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, data, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
            else
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            break;
        }
        case R.id.button_expedition:
        case R.id.touch_expedition:
        {
            // Players below level 10 get the block message instead of the expedition.
            if(UserStorage.getLevel() >= 10)
            {
                try{
                    // A tutor status of -1 opens the boss wall. Any other status opens the event
                    // window for message record 366, and nothing opens if that record is absent.
                    if(-1 == LiquidStorage.getTutorBossWallStatus())
                    {
                        BossWallPost.get().showWallWindow();
                    }else
                    {
                        EventMessageData EMD;
                        EMD=EventMessageData.EventMessageStorage.get().getData(366);
                        if(null!=EMD){
                          EventMessageWindow.createAndOpenActionWindow((LiquidStorage.getCurrentActivity()), EMD);
                        }                         
                    }
                }
                catch(Exception ex)
                {
                    // Any exception from either path is caught here, printed and shown as a
                    // message with its text, so it does not escape the click handler.
                    ex.printStackTrace();
                    MessageBox.showMessage("Ошибка! "+ex.getMessage());
                }
            }else
            {
                MessageBox.showMessage(Lang.text("boss.wall.block"), Lang.text("soc_timecheatMessageTitle"));
            }
            break;
        }
        default:
            break;
        }
    }
    
    /**
     * Zero or a negative count hides the badge; INVISIBLE keeps its layout space, so the button
     * does not shift. This changes the view directly, so callers must already be on the UI thread.
     */
    public void setMessagesCount(int count){
        if(count>0){
            messagesBadge.setText(String.valueOf(count));
            messagesBadge.setVisibility(View.VISIBLE);
        }else{
            messagesBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike setMessagesCount, this posts the change to the main looper, so it may be called from
     * any thread. The view updates later, and several calls apply in the order they were posted.
     */
    public void setNewInventoryCount(final int count) {
        // Runnable объект для обновления UI
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            
            @Override
            public void run() {
                if(count>0){
                    inventoryBadge.setText(String.valueOf(count));
                    inventoryBadge.setVisibility(View.VISIBLE);
                }else{
                    inventoryBadge.setVisibility(View.INVISIBLE);
                }                
            }
        });
    }

    public void showMC(boolean b) {
                // GONE also frees the panel's layout space, while true restores it.
                menuLayout.setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
