/*
 * Builds and drives one row of the boss wall: setData chooses between three layouts from a
 * BossWallCellData (the user's own battle, a blacklist entry, or someone's boss invitation) and
 * then starts a countdown for the row. The fight button either removes a blacklist entry, opens an
 * already running battle, joins the posted battle through the server, or falls back to the map
 * artefact's event window. The raise button pays real money to promote the post. After these
 * actions the owning BossWallWindow is either refreshed or dismissed. Timer ticks and payment
 * results reach the views only through a Handler posted from callbacks.
 */
package com.elravo.mmandroid.bosswall;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossBattleHandler;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerBase;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerCrypt;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.ServerConstans;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;
import com.elravo.mmandroid.wall.NetActionCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BossWallCell extends FrameLayout implements View.OnClickListener {

    private ImageView avatar;
    private ImageView bossAvatar;
    private ImageView crown;
    private TextView name;
    private TextView bossName;
    private TextView amount;
    private TextView damage;
    private TextView price;
    private TextView timerTextView;
    private TextView buyFor;
    private Button fight;
    private LinearLayout raise;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the cell;
     * callbacks post view changes here instead of touching the views directly.
     */
    private Handler handler;
    private Timer timer;
    /**
     * Its lock is taken before a join request and released in the response callback, so repeated
     * fight taps do nothing while a join is pending.
     */
    private BossBattleHandler bossBattleHandler;

    private int wallOwnerUid;
    private int posterUid;
    /**
     * Last record passed to setData; clicks, the timer and network callbacks all read it, so
     * setData must run before the cell can be clicked.
     */
    private BossWallCellData data;
    private BossData bossData;

    /**
     * Owning window, set through setWindow; the timer's end and a successful blacklist delete call
     * updatePosts on it without a null check, so it must be set before either can happen.
     */
    private BossWallWindow wnd;

    /**
     * One value is used as the raise button's label, the balance check, the server-confirmed
     * payment and the analytics amount.
     */
    private static final int PRICE_MAKE_PREMIUM = 5;

    public BossWallCell(Context context, int wall_owner_uid, int poster_uid) {
        super(context);
        wallOwnerUid = wall_owner_uid;
        posterUid = poster_uid;
        handler = new Handler();
        bossBattleHandler = new BossBattleHandler();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.boss_wall_cell_friend,this);
        avatar = (ImageView)findViewById(R.id.friend_avatar);
        bossAvatar = (ImageView)findViewById(R.id.boss_avatar);
        name = (TextView)findViewById(R.id.friend_name);
        bossName = (TextView)findViewById(R.id.boss_name);
        amount = (TextView)findViewById(R.id.count);
        damage = (TextView)findViewById(R.id.friend_damage);
        timerTextView = (TextView)findViewById(R.id.time_left);
        fight = (Button)findViewById(R.id.fight);
        raise = (LinearLayout)findViewById(R.id.raise);
        crown = (ImageView)findViewById(R.id.crown);
        buyFor = (TextView)findViewById(R.id.buy_for);
        price = (TextView)findViewById(R.id.buy_for_amount);

        fight.setOnClickListener(this);
        raise.setOnClickListener(this);

        price.setText(""+PRICE_MAKE_PREMIUM);

        fight.setText(Lang.text("bossEventwnd_3"));
        buyFor.setText(Lang.text("bosswall.btn.up"));

        name.setTypeface(MapActivity.fgDemiCond);
        bossName.setTypeface(MapActivity.fgDemiCond);
        amount.setTypeface(MapActivity.fgDemiCond);
        damage.setTypeface(MapActivity.fgMediumCond);
        timerTextView.setTypeface(MapActivity.fgDemiCond);
        fight.setTypeface(MapActivity.fgDemiCond);
        buyFor.setTypeface(MapActivity.fgDemiCond);
        price.setTypeface(MapActivity.fgDemiCond);

    }



    /**
     * A row marked myBattle takes its own path and returns early, ignoring blackListRecord and
     * myPost.
     */
    public void setData (BossWallCellData data) {
        this.data = data;

        if (data.myBattle) {
            initDataForMyBattles(data);
            return;
        }

        // INVISIBLE rather than GONE keeps the hidden boss views' space, so a blacklist row keeps
        // the same layout as an invitation row.
        int vis = View.VISIBLE;
        if (data.blackListRecord) {
            vis = View.INVISIBLE;
        } else {
            vis = View.VISIBLE;
        }
        findViewById(R.id.boss_avatar_frame).setVisibility(vis);
        bossAvatar.setVisibility(vis);
        bossName.setVisibility(vis);
        amount.setVisibility(vis);
        damage.setVisibility(vis);
        crown.setVisibility(vis);
        timerTextView.setVisibility(vis);

        if (data.blackListRecord) {
            // Blacklist rows lose the raise button entirely and reuse the fight button as a delete
            // button; onClick checks the same flag to route the tap.
            raise.setVisibility(View.GONE);
            fight.setText(Lang.text("compliments.delete"));

        } else {
            raise.setVisibility(View.VISIBLE);
            bossData = BossData.BossStorage.get().getData(data.tbossId);
            LoaderImageView.LoaderImageViewToExist(bossAvatar, "gfx/images/data/bosses/wall_posts/" + bossData.wndInvitePicture);
            bossName.setText(Lang.text(bossData.title));
            amount.setText(Lang.text("bosswall.users.count") + Integer.toString(data.userCount));
            damage.setText(Lang.text("bosswall.dmgdone") + Integer.toString(data.damageDealt));
            // Runs after the visibility pass above, so for other people's posts the crown that was
            // just made visible is hidden again.
            setMyCell(data.myPost);
            fight.setText(Lang.text("bossEventwnd_3"));
        }
        name.setText(data.name);
        avatar.setImageResource(UserSocialInfoData.getAvatarResourceId(data.avatarId));

        // Both blacklist and invitation rows get a countdown, even though the blacklist row's
        // timer label is invisible.
        initTimer();
    }



    /**
     * Fills the row for the user's own battle: every boss view is shown, raise is removed, and
     * name and avatar come from the stored user rather than from data. The avatar falls back to
     * parsing the stored avatar id when there is no social info. Any exception is only printed;
     * the steps before it stay applied, and initTimer is not reached.
     */
    private void initDataForMyBattles(BossWallCellData data) {


        setMyCell(true);
        try {
            int vis = View.VISIBLE;
            findViewById(R.id.boss_avatar_frame).setVisibility(vis);
            bossAvatar.setVisibility(vis);
            bossName.setVisibility(vis);
            amount.setVisibility(vis);
            damage.setVisibility(vis);
            timerTextView.setVisibility(vis);
            crown.setVisibility(vis);
            raise.setVisibility(View.GONE);

            bossData = BossData.BossStorage.get().getData(data.tbossId);
            LoaderImageView.LoaderImageViewToExist(bossAvatar, "gfx/images/data/bosses/wall_posts/" + bossData.wndInvitePicture);
            bossName.setText(Lang.text(bossData.title));
            amount.setText(Lang.text("bosswall.users.count") + Integer.toString(data.userCount));
            damage.setText(Lang.text("bosswall.dmgdone") + Integer.toString(data.damageDealt));

            name.setText(UserStorage.getName());
            UserSocialInfoData si = UserStorage.getSocialInfo();
            if (si != null)
                avatar.setImageResource(UserSocialInfoData.getAvatarResourceId(si));
            else
                avatar.setImageResource(UserSocialInfoData.getAvatarResourceId(Integer.parseInt(UserStorage.avatar)));

            initTimer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stops a previous timer first, so a cell that is filled again never has two timers writing to
     * the same label. The label is first set from data.ttl (for example 4400 in the first tutorial
     * row, formatted by getTime2StringBig). During the tutorial no timer is created, so that first
     * text stays fixed.
     */
    private void initTimer() {
        if (timer != null) {
            timer.stop();
        }

        handler.post(new Runnable() {
            public void run() {
                timerTextView.setText(Lang.text("bosswall.timeleft") + MiscFuncs.getTime2StringBig(data.ttl));
            }
        });

        if (!TutorialManager.getInstance().inTutorial()) {
            timer = new Timer(data.ttl, false, new Timer.OnTimerTimeOutListener() {
                // Each tick posts the value it receives to the label through the handler rather
                // than setting the text from the timer's callback.
                public void onTimeOut(final int second) {
                    handler.post(new Runnable() {
                        public void run() {
                            timerTextView.setText(Lang.text("bosswall.timeleft") + MiscFuncs.getTime2StringBig(second));
                        }
                    });
                }

                public void onTimeEnd(int second) {
                    // When time runs out the window reloads its posts, unless a tutorial has
                    // started in the meantime.
                    if (!TutorialManager.getInstance().inTutorial())
                        wnd.updatePosts();
                }
            });
        }
    }

    public void setWindow (BossWallWindow wnd) {
        this.wnd = wnd;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fight:
                if (data.blackListRecord) {
                    onDeleteBlackListClick();
                } else {
                    onFightClick();
                }
                break;
            case R.id.raise:
                onRaiseClick();
                break;
        }
    }

    /**
     * Deletes the blacklist record by messageId and hides the request dialog in the callback. A
     * status of "error" logs the response and shows the server's textError; any other status
     * reloads the wall.
     */
    private void onDeleteBlackListClick() {
        NetworkProtocol.blackListDelete(data.messageId, new IHTTPCallback() {
            public void httpCallback(HashMap<String, Object> response_data) {
                RequestManager.RequestManagerImpl.get().hideDialog();
                if (response_data.get("status").equals("error")) {
                    Log.w("blackListAdd", "Bad response status: " + response_data.toString());
                    MessageBox.showMessage((String)response_data.get("textError"));
                } else {
                    wnd.updatePosts();
                }
            }
        });
    }

    /**
     * Does nothing while a join is locked or when the boss id is unknown. It looks up the map
     * artefact linked to the boss and the controller for its code, and shows the "needs" message
     * if there is no controller. Own posts go straight to tryShowBattle. Other posts are joined
     * through the server only when the controller is a crypt and the artefact requirements below
     * hold; otherwise the event window opens.
     */
    private void onFightClick() {
        if (!bossBattleHandler.isLockBossBattle()) {
            MapArtefactData _mapArtData=null;
            BossData bossData =  BossData.BossStorage.get().getData(data.tbossId);
            if (bossData!=null) {
                _mapArtData = MapArtefactData.MapArtefactStorage.mapArtByBoss.get(bossData.id);
            }
            else return;

            final BossData finalBossData = bossData;
            // The selected boss id is stored on the BossWallPost singleton before any branch, so
            // it is set even when the fight later ends in a message.
            BossWallPost.get().clubSelectedBossId = bossData.id;

            final MapArtefactControllerBase mapArtController = MapArtefactData.MapArtefactStorage.getControllerByCode(_mapArtData.code);

            if (mapArtController == null) {
                MessageBox.showMessage(Lang.text("wall.fight.needs"));
                return ;
            }
            final MapArtefactData mapArtData = mapArtController.getMapArtefactData();
           
            boolean trySendBossForProveEvent = false;

            // Reads the field set by setMyCell, not data.myPost; in the myBattle layout it is
            // always true.
            if (myPost) {
                trySendBossForProveEvent = true;
            }

            if (trySendBossForProveEvent) {
                tryShowBattle(mapArtData, bossData);
            } else {

                // Unlike the first lookup, this one also passes the artefact's objectLevel, so the
                // crypt check depends on the level.
                MapArtefactControllerBase controller = MapArtefactData.MapArtefactStorage.getControllerByCode(mapArtData.code, mapArtData.objectLevel);
                if (controller != null && controller instanceof MapArtefactControllerCrypt) {

                    MapArtefactInfo info = MapArtefactData.MapArtefactStorage.completeMapArts.get(mapArtData.code);
                    // Joining requires the artefact to carry a boss and a completed artefact entry
                    // at exactly the same objectLevel; any mismatch or a missing entry leads to
                    // showEventWindow.
                    if (mapArtData.bossId > 0 && info != null && info.objectLevel == mapArtData.objectLevel) {
                        bossBattleHandler.lock();
                        // Sends the posted battle's id and the boss's joinHpMin; the handler stays
                        // locked until the callback unlocks it in every branch.
                        NetworkProtocol.bossWallJoin(data.bossBattleId, finalBossData.joinHpMin, new IHTTPCallback() {
                            public void httpCallback(HashMap<String, Object> response_data) {
                                RequestManager.RequestManagerImpl.get().hideDialog();
                                String resp = (String) response_data.get("status");
                                if (resp.equals("OK") && !resp.equals("no data")) {
                                    try {
                                        // A successful response holds response.boss, which becomes
                                        // a UserBossData for the battle window; the wall window is
                                        // dismissed afterwards.
                                        JSONObject response = (JSONObject) response_data.get("response");
                                        JSONObject bossJson = (JSONObject) response.get("boss");
                                        UserBossData ubData = BossUtils.createBossInstance(bossJson);
                                        BossUtils.showBossBattleWindow(finalBossData, ubData, mapArtData);
                                        if (wnd != null)
                                            wnd.dismiss();
                                    } catch (JSONException je) {
                                        Log.e("boss", "EventMessageCryptWnd|createBossBattle: bad data in response ");
                                        je.printStackTrace();
                                    } finally {
                                        bossBattleHandler.unlock();
                                    }
                                } else {
                                    bossBattleHandler.unlock();

                                    // A server error code for a boss that already exists opens
                                    // that battle instead. Other codes go to
                                    // NetworkProtocol.onError, and a response without a code shows
                                    // its textError.
                                    Integer errCode = (Integer) response_data.get("error");
                                    if (errCode != null) {
                                        if (errCode == ServerConstans.E_SRV_BOSS_ALREADY_EXISTS) {
                                            tryShowBattle(mapArtData, finalBossData);
                                        } else {
                                            NetworkProtocol.onError(response_data);
                                        }
                                    } else {
                                        MessageBox.showMessage((String) response_data.get("textError"));
                                    }
                                }
                            }
                        });
                    } else {
                        showEventWindow(mapArtData);
                    }
                } else {
                    showEventWindow(mapArtData);
                }
            }
        }
    }

    /**
     * Opens the event window linked to the artefact's event_id on a new dialog layer. If no such
     * event exists, room_id greater than zero selects the "roomback" message and anything else
     * selects the "needs" message.
     */
    private void showEventWindow (MapArtefactData mapArtData) {
        //show map artefact's event window
        EventMessageData EMD = EventMessageData.EventMessageStorage.get().getData(mapArtData.event_id);
        if (EMD != null) {
            DialogManager.getInstance().addNewLayer("BossWallCell");
            EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), EMD);
            if (wnd != null) {
            }
        }
        else {
            if (mapArtData.room_id>0) {
                MessageBox.showMessage(Lang.text("wall.fight.roomback"));
            }else {
                MessageBox.showMessage(Lang.text("wall.fight.needs"));
            }
        }
    }

    /**
     * Hands the battle to BossBattleHandler and then closes the wall window whenever one is set.
     */
    private void tryShowBattle(MapArtefactData mapArtData, BossData bossData) {
        bossBattleHandler.tryShowBossBattle(mapArtData, bossData);

        if (wnd != null)
            wnd.dismiss();
    }

    /**
     * With a balance below the price (for example 4 against 5), it opens the need-money dialog and
     * stops. Otherwise it asks for confirmation, and only the blue button sends the promote
     * request for data.messageId.
     */
    private void onRaiseClick() {
        if (UserStorage.getRealMoney() < PRICE_MAKE_PREMIUM) {
            DialogManager.getInstance().addNewLayer("registerNeedMoney");
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            return;
        }
        DialogManager.showConfirmDialog(new ConfirmWindow.OnConfirmListener() {
            @Override
            public void onRedButtonClick() {
                //nothing
            }

            @Override
            public void onBlueButtonClick() {
                BossWallPost.get().makeInvitePremium(data.messageId, new NetActionCallback() {
                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The local balance drops by the price only if user_make_payment
                                // returns true; a balance of 7 becomes 2. The same step also
                                // reports the purchase.
                                if (User.user_make_payment(2, -PRICE_MAKE_PREMIUM)) {
                                    UserStorage.setRealMoney(UserStorage.getRealMoney() - PRICE_MAKE_PREMIUM);
                                    UserStorage.sendDevToDevItemPurchaseForDiamonds("wall_message_up", "bosses", 1, PRICE_MAKE_PREMIUM);
                                }
                            }
                        });
                        // The promote event is recorded and sent on every successful request,
                        // independent of the posted payment step; exceptions from sending are
                        // discarded.
                        UserEventData.UserEventStorage.get().bossWallPostPremiumBy(data.messageId);
                        try {
                            UserEventData.UserEventStorage.get().sendEvents();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure() {
                        //nothing
                    }
                });
            }
        });
    }

    /**
     * Switches the row between the premium look (own post: VIP background, crown, raise enabled)
     * and the plain look, and stores the flag that onFightClick reads.
     */
    public void setMyCell(boolean yes) {
        myPost = yes;
        if (yes) {
            setBackgroundResource(R.drawable.vip_friend_battle_info);
            crown.setVisibility(View.VISIBLE);
            raise.setEnabled(true);
        } else {
            setBackgroundResource(R.drawable.friend_battle_info);
            crown.setVisibility(View.INVISIBLE);
            raise.setEnabled(false);
        }
    }

    /**
     * Separate from data.myPost; only setMyCell writes it.
     */
    private boolean myPost = false;
}
