/*
 * Runs a player's social wall. It asks the user to register first if needed, then opens a
 * WallWindow and fetches, filters, sorts, posts and deletes wall messages through NetworkProtocol.
 * The anonymous listener receives the window's actions (post, visit a friend, delete, send a gift)
 * and turns each into a network call. Successful posts, deletes and gift sends reload the wall
 * through loadWallPosts, which swaps the shared messages list on the handler and refreshes the
 * dialog. WallWindow copies listener, wallOwnerUid, posterUid and messages in its constructor, so
 * those must be set before it is built.
 */
package com.elravo.mmandroid.wall;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.UserSocialInfo;
import com.elravo.mmandroid.components.FriendGiftItem;
import com.elravo.mmandroid.components.FriendsGiftWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.WallPostTypeData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallMessagePost {
    private static final String TAG = WallMessagePost.class.getSimpleName();

    private WallWindow dialog;
    private Context context;
    private Handler handler;

    public WallMessagePost(Context context){
        this.context=context;
        handler=new Handler();
    }


    /**
     * Combines the four window-facing callbacks so a single object can serve WallWindow both as
     * its post listener and as its per-message listener.
     */
    public interface WallMessageListener extends OnMessagePostListener, OnMessageDeleteListener, OnVisitFriendListener, OnGiftSendListener{

    }

    public interface OnMessagePostListener{
        public void onMessagePost(int uid);
    }

    public interface OnVisitFriendListener{
        public void onVisitFriend(int uid);
    }

    public interface OnGiftSendListener {
        public void onGiftSend(int giftwishId, int uid, String giftCode);
    }

    public interface OnBossInviteListener {
        public void onGiftSend(int giftwishId, int uid, String giftCode);
    }

    public interface OnMessageDeleteListener {
        public void onMessageDelete(int messageId, int type);
    }

    /**
     * The one implementation of the window callbacks. WallWindow's constructor stores it in both
     * postListener and messageListener.
     */
    WallMessageListener listener = new WallMessageListener(){

        @Override
        public void onGiftSend(int giftwishId, int uid, String giftCode) {
            // An empty code is only logged and nothing is sent.
            if (giftCode.length() == 0) {
                Log.e("gifts", "WallMessagePost|WallMessageListener giftCode is empty!");
            }
            else {
                // The gift code must be a numeric artikul id. A non-numeric code throws
                // NumberFormatException out of this method.
                int artikulId = Integer.valueOf(giftCode);
                ArtikulData giftArtikul = ArtikulStorage.getArtikul(artikulId);
                // The gift passes if GiftStorage marks it unlocked, or if its artikul's giftLevel
                // is at most the player's level. For example, giftLevel 5 passes at player level
                // 7, while at level 4 the low_level message is shown.
                if (GiftStorage.isUnlocked(artikulId) || (giftArtikul != null && giftArtikul.giftLevel <= UserStorage.getLevel())) {
                    // For eggs the easter egg bonus is applied locally before the send request is
                    // made.
                    if (giftArtikul != null && giftArtikul.isEgg()) {
                        bonusEgg();
                    }
                    // A new handler for each send keeps this giftwishId so the wish can be marked
                    // inactive once the gift is committed.
                    new SendGiftHandler(giftwishId).sendGift(uid, giftCode);
                }
                else{
                    MessageBox.showMessage(Lang.text("low_level"));
                }
            }
        }

        @Override
        public void onVisitFriend(int uid) {
            // The wall dialog is closed before navigating to the friend.
            dialog.cancel();
            ContentManager.goToFriend(uid, false);
        }

        @Override
        public void onMessageDelete(int messageId, int type) {
            // Gift and chest requests are wish entries and are removed with wallGiftWishDelete
            // with bossInvite false. Boss requests use true, and every other type is deleted as an
            // ordinary message.
            if (type == WallMessageData.TYPE_GIFT_REQUEST || type == WallMessageData.TYPE_CHEST_REQUEST){
                deleteWishGift(messageId, false);
            }
            else if (type == WallMessageData.TYPE_BOSS_REQUEST){
                deleteWishGift(messageId, true);
            }
            else {
                deleteMessage(messageId);
            }
        }

        @Override
        public void onMessagePost(int uid) {
            // A new dialog layer is opened first so the text input stacks above the wall.
            // TextInputListener carries the target uid through to postOnWall.
            DialogManager.getInstance().addNewLayer(WallMessagePost.class.getSimpleName());
            DialogManager.getInstance().showDialog(new TextInputWindow(context, new TextInputListener(uid)), DialogManager.ShowPolicy.getDefaultTouchPolicy());
        }

    };

    /**
     * giftWishAdded reads this after the request succeeds, so it holds the most recently chosen
     * friend until a success is handled, then it is cleared.
     */
    private int friendAskedId; // id of friend we have requested gift from.

    /**
     * Opens the friend chooser for artikul giftCode, listing only friends from
     * getFriendsCanRequestGift. Picking a friend sends a gift request to that friend's wall.
     */
    public void showAskGiftWindow(final int giftCode) {
        HashMap<String,Object> options = new HashMap<>();
        options.put("artikulId", giftCode);
        FriendGiftItem.OnChooseFriend onChooseFriend = new FriendGiftItem.OnChooseFriend() {
            @Override
            public boolean onChoose(int user_id) {
                boolean canCloseImmediately = true;
                // The choice is stored before the request so giftWishAdded can stamp the request
                // time on the right friend. A second pick before the first response replaces it.
                friendAskedId = user_id;
                addGiftWish(user_id, String.valueOf(giftCode));

                // Always true, so the chooser may close right after a pick.
                return canCloseImmediately;
            }
        };
        options.put("callback", onChooseFriend);
        options.put("fb", 1);
        options.put("friendsList", FriendStorage.getFriendsCanRequestGift());
        com.elravo.mmandroid.managers.DialogManager.getInstance().addNewLayer(FriendsGiftWindow.class.getName());
        com.elravo.mmandroid.managers.DialogManager.getInstance().showDialog(com.elravo.mmandroid.managers.DialogManager.DIALOG_FRIEND_CHOOSE, options, com.elravo.mmandroid.managers.DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
    }

    /**
     * With no social info, or a social id of 0, the register dialog opens in mode 1 and the wall
     * appears only once onNamesChanged finds social info. Otherwise the wall opens at once.
     */
    public void showWallWindow() {

        UserSocialInfoData socialInfo = UserStorage.getSocialInfo();
        if (socialInfo == null || socialInfo.id == 0) {
            HashMap<String,Object> options = new HashMap<>();
            options.put("mode", 1);
            options.put("listener", new RegisterDialog.OnNamesChangeListener() {
                @Override
                public void onNamesChanged() {
                    // If registration ends with social info still null, nothing further happens.
                    if (UserStorage.getSocialInfo() != null) {
                        showWallCallback();
                    }
                }
            });
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
        }
        else{
            showWallCallback();
        }

    }

    /**
     * The poster is always the local user's social id, while the wall owner is set in
     * showWallCallback. Both are package-visible because WallWindow reads them.
     */
    int posterUid;
    int wallOwnerUid;

    private void showWallCallback() {
        posterUid = UserStorage.getSocialInfo().id;
        // Viewing another player's map shows that player's wall; otherwise the user's own wall is
        // shown.
        wallOwnerUid = LiquidStorage.isOtherPlayer()?OtherUserStorage.id:UserStorage.getSocialInfo().id;

        // The two uids above must already be set here, because the WallWindow constructor copies
        // them.
        dialog = new WallWindow(context, this);
        DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
        // The window is shown before the list arrives. When the response comes back,
        // messagesLoaded fills the shared list and calls refresh.
        loadWallPosts();
    }

    /**
     * Runs after a gift wish is marked inactive and reloads the wall so it reflects the new state.
     */
    private NetActionCallback giftWishSettedInactive = new NetActionCallback() {

        @Override
        public void onSuccess() {
            loadWallPosts();
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * This list object is shared by reference with WallWindow and its adapter. messagesLoaded
     * changes it only inside the handler runnable.
     */
    List<WallMessageData> messages = new LinkedList<WallMessageData>();

    private void messagesLoaded(final List<WallMessageData> loadedMessages) {
        // The list swap and the refresh go through the handler so the list and dialog views
        // are touched on the handler's thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The list is cleared and refilled rather than replaced, because the window's
                // adapter holds this same object and would not see a new one.
                messages.clear();
                messages.addAll(loadedMessages);
                sortMessages();
                // Hides the request progress dialog once the list has arrived.
                RequestManager.RequestManagerImpl.get().hideDialog();
                // Sets the map object's message count to zero, since the wall has just been
                // loaded.
                GameObjectManager.get().getMapObject().mc.setMessagesCount(0);
                // refresh has no effect until the window's onCreate has built its views.
                dialog.refresh();
            }
        });
    }

    private NetActionCallback messagePosted = new NetActionCallback() {

        @Override
        public void onSuccess() {
            loadWallPosts();
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * Stamps the current system time as the gift request time on the friend stored in
     * friendAskedId and saves that social info. No friend data means nothing is saved.
     */
    private NetActionCallback giftWishAdded = new NetActionCallback() {
        @Override
        public void onSuccess() {
            UserSocialInfoData friendInfo = FriendStorage.getFriendSocialInfoData(friendAskedId);
            friendAskedId = 0;
            if (friendInfo != null) {
                friendInfo.giftRequestTime = MiscFuncs.getSystemTime();
                UserSocialInfo.social_info_save(friendInfo);
            }
        }

        @Override
        public void onFailure() {
        }
    };

    private NetActionCallback messageDeleted = new NetActionCallback() {

        @Override
        public void onSuccess() {
            loadWallPosts();
        }

        @Override
        public void onFailure() {

        }
    };

    /**
     * Sends a gift in two steps: giftAdd returns an id, giftCommit commits that id, and only then
     * is the wish marked inactive.
     */
    private class SendGiftHandler {
        private int giftwishId;

        public SendGiftHandler(int giftwishId){
            this.giftwishId=giftwishId;
        }

        public void sendGift(int friendId, final String giftCode){
            NetworkProtocol.giftAdd(friendId, giftCode, false, new IHTTPCallback(){
                @Override
                public void httpCallback(HashMap<String, Object> response) {
                    try{
                            if(response.get("status")!="OK"){
                                MessageBox.showMessage((String) response.get("textError"));
                            }
                            else{
                                // The id from giftAdd is committed as a one-element array.
                                int id=((JSONObject)response.get("response")).getInt("id");
                                NetworkProtocol.giftCommit(new int[]{id}, false, new IHTTPCallback(){
                                    @Override
                                    public void httpCallback(HashMap<String, Object> response) {
                                        if(response.get("status")!="error"){
                                            // The wish is set inactive only after the commit
                                            // reports no error.
                                            giftWishSetInactive();
                                            int artikulId = Integer.valueOf(giftCode);
                                            ArtikulData giftArtikul = ArtikulStorage.getArtikul(artikulId);
                                            // Sending a collection item adds 1 toward the
                                            // GIFT_SEND achievement goal.
                                            if (giftArtikul.isCollectionItem()){
                                                AchievCommand.checkAchiev(AchievGoalData.GoalTypes.GIFT_SEND.value, "3", 1);
                                            }

                                        }
                                        else {
                                            MessageBox.showMessage((String) response.get("textError"));
                                        }
                                    }
                                });
                            }
                        }
                        catch(Exception ex){
                            MessageBox.showMessage(ex.getMessage());
                        }
                }
            });
        }

        /**
         * Marks wish giftwishId inactive. On success it reuses giftWishSettedInactive, which
         * reloads the wall.
         */
        private void giftWishSetInactive() {
            NetworkProtocol.wallGiftWishSetInactive(giftwishId, false, new IHTTPCallback() {
                @Override
                public void httpCallback(HashMap<String, Object> response) {
                    if (response.get("status").equals("error")) {
                        Log.w(TAG, "Bad response status: " + response.toString());
                        MessageBox.showMessage((String) response.get("textError"));
                    } else {
                        giftWishSettedInactive.onSuccess();
                    }
                }
            });
        }
    };

    /**
     * Carries the uid of the wall being written to from onMessagePost until the user submits text.
     */
    private class TextInputListener implements TextInputWindow.OnTextInputListener{
        private int whomUid;
        @Override
        public void onTextInput(String text) {
            postOnWall(whomUid, text);
        }
        public TextInputListener(int uid){
            whomUid=uid;
        }
    }

    /**
     * Adds a TYPE_GIFT_REQUEST wish with the artikul code to friend uid's wall. No extra boss id
     * is sent.
     */
    private void addGiftWish(int uid, final String code) {
        NetworkProtocol.wallGiftWishAdd(uid, WallMessageData.TYPE_GIFT_REQUEST, code, null, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                // The progress dialog is hidden before the status is checked, so it closes on both
                // outcomes.
                RequestManager.RequestManagerImpl.get().hideDialog();
                if (response.get("status").equals("error")) {
                    Log.w(TAG, "Bad response status: " + response.toString());
                    MessageBox.showMessage((String) response.get("textError"));
                } else {
                    giftWishAdded.onSuccess();
                }
            }
        });
    }

    /**
     * Adds a TYPE_CHEST_REQUEST wish. Unlike a gift request, an error here is only logged and the
     * user sees no message.
     */
    public void addChestOpen(int uid, final String code) {
        NetworkProtocol.wallGiftWishAdd(uid, WallMessageData.TYPE_CHEST_REQUEST, code, null, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                RequestManager.RequestManagerImpl.get().hideDialog();
                if (response.get("status").equals("error")) {
                    Log.w(TAG, "Bad response status: " + response.toString());
                } else {
                    giftWishAdded.onSuccess();
                }
            }
        });
    }

    /**
     * Adds a TYPE_BOSS_REQUEST wish, passing bossId in the code slot and tbossId as the extra
     * value. Errors are only logged.
     */
    public void addBossInvite(int uid, final String bossId, final int tbossId) {
        NetworkProtocol.wallGiftWishAdd(uid, WallMessageData.TYPE_BOSS_REQUEST, bossId, tbossId, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                RequestManager.RequestManagerImpl.get().hideDialog();
                if (response.get("status").equals("error")) {
                    Log.w(TAG, "Bad response status: " + response.toString());
                } else {
                    giftWishAdded.onSuccess();
                }
            }
        });
    }

    /**
     * Fetches the owner's wall and handles three statuses: error, no data and OK. Any other status
     * leaves the shown list unchanged.
     */
    private void loadWallPosts(){
        NetworkProtocol.wallMessageList(wallOwnerUid, new IHTTPCallback(){
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                if (response.get("status").equals("error")) {
                    Log.w(TAG, "Bad response status: " + response.toString());
                    MessageBox.showMessage((String) response.get("textError"));
                } else if (response.get("status").equals("no data")) {
                    // "no data" goes through messagesLoaded with an empty list, so the counter
                    // reset and refresh still happen.
                    messagesLoaded(new LinkedList<WallMessageData>());
                } else if (response.get("status").equals("OK")) {

                    List<WallMessageData> tempMessages = new LinkedList<WallMessageData>();

                    try {
                        JSONArray resp = (JSONArray) response.get("response");

                        for (int i = 0; i < resp.length(); i++) {
                            JSONObject obj = resp.getJSONObject(i);
                            WallMessageData message = new WallMessageData();
                            message.id = obj.getInt("id");
                            message.uid = obj.getInt("uid");
                            message.avatarId = obj.getInt("avatarId");
                            message.exp = obj.getInt("exp");
                            // The text is decoded with the single-argument URLDecoder.decode,
                            // which uses the platform default charset.
                            message.text = URLDecoder.decode(obj.getString("text"));
                            message.ctime = obj.getLong("ctime");
                            message.friendliness = obj.getInt("friendliness");
                            message.level = obj.getInt("level");
                            message.userNick = obj.getString("userNick");

                            message.type = obj.getInt("type");

                            message.active = obj.getInt("active");
                            // Boss requests carry boss_id and tboss_id instead of code. Every
                            // other type reads code.
                            if (message.type==WallMessageData.TYPE_BOSS_REQUEST) {
                                message.bossId = obj.getInt("boss_id");
                                message.tbossId = obj.getInt("tboss_id");
                            } else {
                                message.code = obj.getString("code");
                            }

                            // Boss requests are kept only if valid and active > 0. Other types
                            // need only isValidByType, whatever their active value.
                            if (message.type == WallMessageData.TYPE_BOSS_REQUEST){
                                if (message.isValidByType() && message.active > 0){
                                    tempMessages.add(message);
                                }
                            }
                            else {
                                if (message.isValidByType()) {
                                    tempMessages.add(message);
                                }
                            }
                        }

                        // Any parse error in any entry jumps to the catch below. The whole batch
                        // is then dropped and the shown list is left as it was.
                        messagesLoaded(tempMessages);

                    } catch (Exception ex) {
                        Log.e(TAG, "Error in response: " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Puts the owner's own posts first, then everyone else's, newest first within each group. For
     * example, owner posts at ctime 100 and 200 and a friend post at 300 sort as owner 200, owner
     * 100, friend 300.
     */
    private void sortMessages() {
        Collections.sort(messages, new Comparator<WallMessageData>(){

            @Override
            public int compare(WallMessageData object1, WallMessageData object2) {
                return object1.uid == wallOwnerUid && object2.uid == wallOwnerUid?(int)(object2.ctime - object1.ctime)
                        :(object1.uid == wallOwnerUid? -1
                        :(object2.uid == wallOwnerUid? 1 : (int)(object2.ctime - object1.ctime)));
            }
        });
    }

    /**
     * Empty text is rejected locally with a message and no request is sent.
     */
    private void postOnWall(int uid, String message) {
        if(message.length() == 0){
            MessageBox.showMessage(Lang.text("wall.message.empty"));
            return;
        }

        NetworkProtocol.wallMessagePost(uid, message, new IHTTPCallback(){
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                if(response.get("status").equals("error")){
                    // On error the progress dialog is hidden here. On success it is hidden by
                    // messagesLoaded after the reload.
                    RequestManager.RequestManagerImpl.get().hideDialog();
                    Log.w(TAG, "Bad response status: " + response.toString());
                    MessageBox.showMessage((String)response.get("textError"));
                }
                else{
                    messagePosted.onSuccess();
                }
            }
        });
    }

    /**
     * Deletes an ordinary message and reloads the wall on success.
     */
    private void deleteMessage(int messageId) {
        NetworkProtocol.wallMessageDelete(messageId, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                if (response.get("status").equals("error")) {
                    RequestManager.RequestManagerImpl.get().hideDialog();
                    Log.w(TAG, "Bad response status: " + response.toString());
                    MessageBox.showMessage((String) response.get("textError"));
                } else {
                    messageDeleted.onSuccess();
                }
            }
        });
    }

    /**
     * Deletes a gift, chest or boss wish, with bossInvite choosing the boss variant, and reloads
     * the wall on success.
     */
    private void deleteWishGift(int messageId, boolean bossInvite) {
        NetworkProtocol.wallGiftWishDelete(messageId, bossInvite, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                if (response.get("status").equals("error")) {
                    RequestManager.RequestManagerImpl.get().hideDialog();
                    Log.w(TAG, "Bad response status: " + response.toString());
                    MessageBox.showMessage((String) response.get("textError"));
                } else {
                    messageDeleted.onSuccess();
                }
            }
        });
    }

    // Applies the easter egg bonus and drops the granted money on the map
    private void bonusEgg(){
        // The bonus id comes from the wall post type whose unique index is EASTER_EGG.
        int id = WallPostTypeData.WallPostTypeStorage.get().itemByUniqueIndex("EASTER_EGG").bonusId;
        HashMap<String, Object> ret=  Bonus.bonus_apply(id);
        // Only the money part of the applied bonus is handled here.
        if(ret.containsKey("money")){
            ArrayList<LevelUpCommand.MoneyData> moneys=(ArrayList<LevelUpCommand.MoneyData>) ret.get("money");
            int coins=0;
            int gems=0;
            for(LevelUpCommand.MoneyData m : moneys){
                // Money type 1 is summed as coins and any other type as gems.
                if(m.moneyType==1){
                    coins+=m.amount;
                }
                else{
                    gems+=m.amount;
                }
            }
            // Each total is dropped on the map only when positive, so a zero total produces no
            // drop.
            if(coins>0){
                MapDropItemManager.addMoney(coins, true);
            }
            if(gems>0){
                MapDropItemManager.addMoney(gems, true);
            }
        }
    }
}
