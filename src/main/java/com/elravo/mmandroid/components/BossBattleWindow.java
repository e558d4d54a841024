/*
 * Shows a boss battle dialog built from a BossData, plus an optional UserBossData and
 * MapArtefactData taken from the parameters map. The constructor looks up the views, calls preInit
 * to set fonts, listeners and skill values, reads the parameters, then calls init. init applies
 * skill modifiers, fills the weapon grid and, when a battle exists, calls update to draw HP, hits,
 * the timer and the top three players. Using a weapon goes through the adapter callback into
 * hitBoss, which sends a network request. Its response rewrites the shared userBoss and posts
 * update through the handler. The window also handles friend invites, a team wall post, a paid
 * instant kill and tutorial events received through GameEvents.
 */
package com.elravo.mmandroid.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.bosswall.BossWallPost;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.BossStateData;
import com.elravo.mmandroid.dataex.BossWeaponData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserBossWeaponData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerBase;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.ServerConstans;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;
import com.elravo.mmandroid.utils.Timer;
import com.elravo.mmandroid.wall.NetActionCallback;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BossBattleWindow extends BaseWindow implements DialogInterface.OnCancelListener, IGameEvent
{

    /**
     * Evaluated once, when the class is first loaded, so a current activity must exist at that
     * moment. SMALL_SCREEN compares the display height with a 700 px content height. For example,
     * a 600 px tall display makes it true, and init then hides the close button row and the invite
     * text.
     */
    private static final int SCREEN_HEIGHT = LiquidStorage.getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight();
    private static final int HEIGHT_CONTENT = 700;
    private static boolean SMALL_SCREEN = HEIGHT_CONTENT > SCREEN_HEIGHT;

    private ImageView avatar;
    private TextView title;
    private TextView replic;
    private TextView time;
    private TextView timerText;
    private TextView weaponTitle;
    private TextView hitTitle;
    private TextView topTitle;
    private TextView inviteText;

    private ProgressBar hpProgress;
    private ProgressBar hitProgress;

    private Button closeBtn;
    private Button inviteBtn;
    private Button teamBtn;
    private Button topAllBtn;

    private TextView hp;
    private TextView hit;
    private GridView weaponGrid;

    private FrameLayout ok_button_parent_layout;
    private FrameLayout instantKillContainer;

    private Button instaKill;
    private TextView instaKillText;
    private TextView instaKillPrice;

    /**
     * Holds three fixed slots filled from the layout in the constructor. updateTop and
     * initBossWallTutorial index them directly as 0 to 2.
     */
    private BossTopItem[] topItems = new BossTopItem[3];

    private BossData bossData;
    private UserBossData userBoss;
    private WeaponAdapter weaponAdapter;
    private Timer timer;
    private MapArtefactData mapArtData;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the window.
     * The network callbacks post their view updates through it.
     */
    private Handler handler = new Handler();
    /**
     * Set in initText from bossData.getBossAction() and passed to every BossWeaponItem the adapter
     * creates. It stays null if initText has not run, which happens in init when mapArtData is
     * null for an existing battle.
     */
    private String type;
    /**
     * Holds the time in milliseconds of the last hitBoss call that passed the throttle. 0 means no
     * hit yet in this window.
     */
    private long lastHitTime = 0;

    private ArrayList<BossWeaponData> weapons;
    /**
     * Keyed by weapon artikulId. It stays null when the storage returns null for this boss, and
     * the adapter treats a null map as having no user entry for any weapon.
     */
    public SparseArray<UserBossWeaponData> userWeapons;
    /**
     * Set in initText to the daily hit allowance plus the boss modifier. It is the denominator of
     * the hit progress and the limit checked in hitBoss, and it is 0 until initText runs.
     */
    private int bossHitsCount;


    /**
     * Lists the skill codes whose totals are read from the inventory in preInit. The resulting map
     * is fed to calculateModificators on each weapon and on the boss in init.
     */
    private HashSet<String> modificators = new HashSet<String>(Arrays.asList("BOSS_HIT_LIMIT_MOD", "BOSS_HIT_LIMIT_MODP",
            "BOSS_WEAPON_COOLDOWN_MOD", "BOSS_WEAPON_COOLDOWN_MODP", "BOSS_DAMAGE_MOD", "BOSS_DAMAGE_MODP",
            "BOSS_W1_DAMAGE_MOD", "BOSS_W1_DAMAGE_MODP", "BOSS_W2_DAMAGE_MOD", "BOSS_W2_DAMAGE_MODP",
            "MAP_OBJECT_TIME_MOD", "MAP_OBJECT_TIME_MODP"));

    private HashMap<String, Integer> skills = new HashMap<String, Integer>();

    /**
     * Must run after every findViewById in the constructor, because it sets typefaces and
     * listeners on those fields. It must also run before init, which needs skills. The
     * BOSS_WND_UPDATE listener registered here is removed in onStop.
     */
    private void preInit()
    {
        GameEvents.addListener(GameEvents.Events.BOSS_WND_UPDATE, this);

        skills = InventoryStorage.getTotalSkillValue(modificators, 0);

        title.setTypeface(MapActivity.fgDemiCond);
        replic.setTypeface(MapActivity.fgDemiCond);
        time.setTypeface(MapActivity.fgMediumCond);
        timerText.setTypeface(MapActivity.fgDemiCond);
        inviteText.setTypeface(MapActivity.fgMediumCond);
        weaponTitle.setTypeface(MapActivity.fgDemiCond);
        hitTitle.setTypeface(MapActivity.fgDemiCond);
        topTitle.setTypeface(MapActivity.fgDemiCond);
        hp.setTypeface(MapActivity.fgDemiCond);
        hit.setTypeface(MapActivity.fgDemiCond);

        closeBtn.setTypeface(MapActivity.fgMediumCond);
        inviteBtn.setTypeface(MapActivity.fgMediumCond);
        teamBtn.setTypeface(MapActivity.fgMediumCond);
        topAllBtn.setTypeface(MapActivity.fgMediumCond);

        instaKillText.setTypeface(MapActivity.fgDemiCond);
        instaKillPrice.setTypeface(MapActivity.fgDemiCond);

        // All five buttons route to onClick, which switches on the view id. The cancel listener
        // makes onCancel run clear and send the unlock event.
        closeBtn.setOnClickListener(this);
        inviteBtn.setOnClickListener(this);
        teamBtn.setOnClickListener(this);
        topAllBtn.setOnClickListener(this);
        instaKill.setOnClickListener(this);
        setOnCancelListener(this);
    }

    /**
     *
     * @param ctx
     * @param parameters
     * boss_data           BossData
     * user_boss_data      UserBossData
     * <p/>
     * map_object_data     MapArtefactData
     */
    public BossBattleWindow(Context ctx, HashMap<String, Object> parameters)
    {
        super(ctx, R.layout.dialog_boss, true);

        // On full HD screens the frame loses its gravity, so its position comes only from its
        // margins, which setXHDPI sets.
        if(LiquidStorage.isFullHD()) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.frame).getLayoutParams();
            params.gravity = Gravity.NO_GRAVITY;
        }

        MiscFuncs.scaleAll(view);

        avatar = (ImageView) findViewById(R.id.boss_avatar);
        title = (TextView) findViewById(R.id.title);
        replic = (TextView) findViewById(R.id.boss_bubble);

        time = (TextView) findViewById(R.id.timer);
        timerText = (TextView) findViewById(R.id.timer_text);
        weaponTitle = (TextView) findViewById(R.id.weapon_title);
        hitTitle = (TextView) findViewById(R.id.boss_hit_title);
        topTitle = (TextView) findViewById(R.id.boss_top_title);
        inviteText = (TextView) findViewById(R.id.boss_invite_text);

        hpProgress = (ProgressBar) findViewById(R.id.boss_hp_progress);
        hitProgress = (ProgressBar) findViewById(R.id.boss_hit_progress);

        closeBtn = (Button) findViewById(R.id.ok_button);
        inviteBtn = (Button) findViewById(R.id.boss_invite_btn);
        teamBtn = (Button) findViewById(R.id.boss_team_btn);
        topAllBtn = (Button) findViewById(R.id.boss_top_all_btn);

        hp = (TextView) findViewById(R.id.boss_hp_count);
        hit = (TextView) findViewById(R.id.boss_hit_count);
        weaponGrid = (GridView) findViewById(R.id.weapon_grid);

        // These casts require the three layout ids to be BossTopItem views.
        topItems[0] = (BossTopItem) findViewById(R.id.boss_top_item1);
        topItems[1] = (BossTopItem) findViewById(R.id.boss_top_item2);
        topItems[2] = (BossTopItem) findViewById(R.id.boss_top_item3);

        ok_button_parent_layout = (FrameLayout) findViewById(R.id.ok_button_parent_layout);
        instantKillContainer = (FrameLayout) findViewById(R.id.boss_instant_kill);
        instaKill = (Button) findViewById(R.id.boss_instant_kill_btn);
        instaKillText = (TextView) findViewById(R.id.boss_instant_kill_text);
        instaKillPrice = (TextView) findViewById(R.id.boss_instant_kill_price);

        // Placed after the view lookups and before the parameters are read. skills must be loaded
        // before init applies modifiers.
        preInit();

        // Each key is optional, and a missing key leaves its field null. bossData is dereferenced
        // in init without a check. A null userBoss selects the preview path, with no timer and no
        // update.
        if (parameters.containsKey("boss_data"))
        {
            bossData = (BossData) parameters.get("boss_data");
        }

        if (parameters.containsKey("user_boss_data"))
        {
            userBoss = (UserBossData) parameters.get("user_boss_data");
        }

        if (parameters.containsKey("map_object_data"))
        {
            mapArtData = (MapArtefactData) parameters.get("map_object_data");
        }
        init();
    }


    private void init()
    {
        LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_top), "gfx/drawable_resources/boss_bg.jpg");

        // Copies the storage result into a new list that the adapter then holds. The list contains
        // the weapons indexed under this boss id.
        weapons = new ArrayList<BossWeaponData>(BossWeaponData.BossWeaponStorage.get().listByIndex(0, bossData.id));

        long t1 = MiscFuncs.getSystemTime();
        // Applies the skill modifiers to every weapon and to the boss once per window opening. The
        // elapsed time is logged under the "boss" tag.
        for (BossWeaponData weapon : weapons) weapon.calculateModificators(skills);
        bossData.calculateModificators(skills);
        long t2 = MiscFuncs.getSystemTime();
        Log.d("boss", "BossBattleWindow|init: time for modification skills = " + (t2 - t1) + " сек");


        // When the same artikulId appears twice, the later entry overwrites the earlier one in the
        // sparse array.
        final Collection<UserBossWeaponData> userWeaponsByBoss = UserBossWeaponData.UserBossWeaponStorage.get().listByIndex(0, bossData.id);
        if (userWeaponsByBoss != null) {
            userWeapons = new SparseArray<UserBossWeaponData>();
            for (UserBossWeaponData userWeapon : userWeaponsByBoss) {
                userWeapons.put(userWeapon.artikulId, userWeapon);
            }
        }

        // With no user battle, the window shows a full-HP preview. On small screens the close row
        // and invite text are hidden.
        if (userBoss == null)
        {
            initBossWallTutorial();
            if (SMALL_SCREEN)
            {
                ok_button_parent_layout.setVisibility(View.INVISIBLE);
                inviteText.setVisibility(View.GONE);
            }
        }
        else
        {

            // The header and bubble fall back to keys built from the map object code when the boss
            // data's own key is empty. For example, code "abc" gives "bossAW.abc.header" and
            // "bossAW.abc.bubble".
            if (bossData != null && userBoss != null && mapArtData != null)
            {
                title.setText(bossData.attackWndTitle.length() > 0 ? Lang.text(bossData.attackWndTitle) : Lang.text("bossAW." + mapArtData.code + ".header"));
                replic.setText(bossData.replica.length() > 0 ? Lang.text(bossData.replica) : Lang.text("bossAW." + mapArtData.code + ".bubble"));
                initText();
            }


            // On small screens the close row and invite text are hidden for every map object code
            // except "crypt_bunker".
            if (SMALL_SCREEN && !mapArtData.code.equals("crypt_bunker"))
            {
                ok_button_parent_layout.setVisibility(View.INVISIBLE);
                inviteText.setVisibility(View.GONE);
            }
        }

        // Built after userWeapons is filled. The adapter keeps references to the same list and
        // map, so later changes to them show on the next notifyDataSetChanged.
        weaponAdapter = new WeaponAdapter(weapons, userWeapons);
        weaponGrid.setAdapter(weaponAdapter);


        // update reads userBoss fields directly, so it only runs for an existing battle.
        if (userBoss != null)
            update();
        // Tutorial listeners are added only if a tutorial is active when the window opens.
        // onGameEvent removes each one after its first delivery.
        if(TutorialManager.getInstance().inTutorial()) {
            GameEvents.addListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
            GameEvents.addListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
            GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
        }
    }

    /**
     * Counts down from userBoss.ttl when a battle exists, otherwise from bossData.ttl. Any
     * previous timer is stopped first, so repeated update calls never leave two timers running.
     * onTimeOut writes the second value it receives as formatted text. onTimeEnd restores the map
     * object's battle state and dismisses the window.
     */
    private void updateTimer()
    {
        int second = bossData.ttl;
        if (userBoss != null)
        {
            second = userBoss.ttl;
        }

        if (timer != null)
        {
            timer.stop();
        }

        timer = new Timer(second, false, new Timer.OnTimerTimeOutListener()
        {
            @Override
            public void onTimeOut(int second)
            {
                time.setText(MiscFuncs.getTime2StringBig(second));
            }

            @Override
            public void onTimeEnd(int second)
            {
                BossUtils.restoreBossBattle(mapArtData, 0, true);
                dismiss();
            }
        });
    }

    /**
     * Branches on userBoss.status. In reward state it opens the reward window. In finished state
     * it clears cooldowns, restores the map object and cancels. Any other status redraws the
     * battle. It runs from init and, through the handler, after every processed hit response.
     */
    private void update()
    {
        if (userBoss.status == UserBossData.BOSS_STATUS_REWARD)
        {
            showBossRewardWindow();
        }
        else if(userBoss.status == UserBossData.BOSS_STATUS_FIN)
        {
            UserBossWeaponData.UserBossWeaponStorage.get().clearWeaponsCooldown(bossData.id);
            BossUtils.restoreBossBattle(mapArtData, 0, true);
            cancel();
        }
        else
        {

            // Runs before the HP text so the avatar and bubble match the current HP.
            updateBossState();
            hp.setText(userBoss.hp + "/" + userBoss.maxHP);
            hit.setText(userBoss.hitCount + "/" + bossHitsCount);

            updateTimer();

            // The percentage is computed in double and truncated. For example, hp 29 of 100 gives
            // 29, which picks red, and 45 picks yellow. At 50 or more the drawable is left as it
            // was, and initText set it to green.
            int progHP = (int) (((double) userBoss.hp / (double) userBoss.maxHP) * 100);
            hpProgress.setProgress(progHP);
            if (progHP < 30)
            {
                hpProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.boss_hp_progress_clip_red));
            }
            else if (progHP < 50)
            {
                hpProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.boss_hp_progress_clip_yellow));
            }

            // For example, 3 hits of a 10-hit allowance gives 30 percent.
            int progHit = (int) (((double) userBoss.hitCount / (double) bossHitsCount) * 100);
            hitProgress.setProgress(progHit);


            // Instant kill is enabled only while fewer than two users are in the battle, which
            // means a solo fight.
            if (userBoss.users.size() < 2)
            {
                instaKill.setEnabled(true);
            }
            else
            {
                instaKill.setEnabled(false);
            }

            // Only the battle creator may use the team button. Nothing in this window enables it
            // again.
            if (userBoss.creatorId != UserStorage.getSocialInfo().id)
            {
                teamBtn.setEnabled(false);
            }


            updateTop();

        }


    }

    /**
     * Sorts userBoss.users in place by its natural ordering, hides all three slots, then fills and
     * shows the first min(count, 3) slots with ranks starting at 1. For example, 5 users show
     * three slots and the full-ranking button, while 2 users show slots 1 and 2 and hide the
     * button.
     */
    private void updateTop()
    {
        int count = userBoss.users.size();
        if (count > 3)
        {
            topAllBtn.setVisibility(View.VISIBLE);
            count = 3;
        }
        else
        {
            topAllBtn.setVisibility(View.GONE);
        }

        Collections.sort(userBoss.users);

        for (int i = 0; i < 3; i++)
        {
            topItems[i].setVisibility(View.GONE);
        }

        for (int i = 0; i < count; i++)
        {
            topItems[i].initData(userBoss.users.get(i), i + 1);
            topItems[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the boss state matching this boss id and the current HP. When no state matches, the
     * avatar and bubble stay unchanged.
     */
    private void updateBossState()
    {

        if (bossData == null || userBoss == null)
        {
            return;
        }

        BossStateData state = BossStateData.BossStateStorage.get().getStateBoss(bossData.id, userBoss.hp);

        if (state != null)
        {
            LoaderImageView.LoaderImageViewToExist(avatar, "gfx/images/data/bosses/" + state.picture);

            replic.setText(Lang.text(state.replica));
        }
    }

    /**
     * Blocks map touches, then cancels this window, which runs onCancel, clear and the unlock
     * event. It then clears weapon cooldowns and opens the reward window with false, whereas the
     * top button passes true.
     */
    private void showBossRewardWindow()
    {
        MapArtefactControllerBase.setBlockTouch();
        cancel();
        UserBossWeaponData.UserBossWeaponStorage.get().clearWeaponsCooldown(bossData.id);
        BossUtils.showBossRewardWindow(bossData, userBoss, mapArtData, false);
    }

    /**
     * dmg and artikulId come from a weapon cell, and instant kill passes the boss's whole HP with
     * artikulId -1. A call less than 1000 ms after the previous accepted one returns silently
     * without calling the callback. For example, with the last hit at 10000 a call at 10800 is
     * dropped and one at 11000 proceeds.
     */
    private void hitBoss(int dmg, int artikulId_of_weapon, final BossWeaponItem.IOnBossHitSuccessListener callback)
    {
        if (lastHitTime > 0) {
            long curTime = System.currentTimeMillis();
            if (curTime < lastHitTime+1000) {
                return;
            }
        }
        // Recorded before the daily limit check, so an attempt rejected for the limit still starts
        // a new 1000 ms window.
        lastHitTime = System.currentTimeMillis();

        // The limit is skipped for artikulId -1, so an instant kill is still sent after the daily
        // hits are used up. When the limit blocks a hit, the callback is not called.
        if (userBoss.hitCount >= bossHitsCount && artikulId_of_weapon != -1)
        {
            MessageBox.showMessage(Lang.text("boss.maxkickaday"), Lang.text("nosdcard.title"));
            return;
        }
        // Sends the number of the hit being made as hitCount + 1. Every UI update from the
        // response is posted through the handler.
        NetworkProtocol.bossHit(userBoss.bossId, bossData, artikulId_of_weapon, dmg, userBoss.hitCount + 1, new IHTTPCallback()
        {
            @Override
            public void httpCallback(HashMap<String, Object> parameters)
            {
                String status = (String) parameters.get("status");
                if (status.equals("OK") && !status.equals("no data"))
                {
                    JSONObject boss;
                    try
                    {
                        boss = ((JSONObject) parameters.get("response")).getJSONObject("boss");
                        // changeBossInstance rewrites userBoss from the returned JSON. A false
                        // result is handled below as a failed hit with an error message.
                        if (BossUtils.changeBossInstance(boss, userBoss))
                        {
                            // The server accepted the hit, but it is reported as a failure: either the
                            // boss is already in reward state without instant-kill status 1, or it is
                            // active with instant-kill status 2.
                            final boolean hitRejected = (userBoss.isReward() && userBoss.instaKillStatus != ServerConstans.BOSS_INSTANT_KILL_STATUS_OK)
                                    || (userBoss.isActive() && userBoss.instaKillStatus == ServerConstans.BOSS_INSTANT_KILL_STATUS_ERROR);
                            // A success is posted when the boss is still active with instant-kill
                            // status -1, when the instant-kill status is OK in any state, or in
                            // any other case that was not rejected. The listener therefore runs
                            // later on the handler's thread.
                            if (callback != null && userBoss.isActive() && userBoss.instaKillStatus == -1)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onHitSuccess();
                                    }
                                });
                            }
                            else if (callback != null && userBoss.instaKillStatus == ServerConstans.BOSS_INSTANT_KILL_STATUS_OK)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onHitSuccess();
                                    }
                                });
                            }
                            else
                            {
                                if (callback != null && !hitRejected) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onHitSuccess();
                                        }
                                    });
                                }
                            }

                            // Clamps HP at 0 and hitCount at the allowance, so the texts and
                            // progress bars never show negative values or more than 100 percent.
                            if (userBoss.hp < 0)
                            {
                                userBoss.hp = 0;
                            }

                            if (userBoss.hitCount > bossHitsCount)
                            {
                                userBoss.hitCount = bossHitsCount;
                            }


                            // A rejected hit is reported here. This call runs directly, and no
                            // onHitSuccess is posted in this case.
                            if (hitRejected && callback != null)
                            {
                                callback.onHitFailure();
                            }
                            // The loading dialog is hidden before the refresh is posted, and
                            // update then redraws from the new userBoss.
                            RequestManager.RequestManagerImpl.get().hideDialog();
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    update();
                                }
                            });
                        }
                        else
                        {

                            // The response could not be applied to userBoss. The caller is told of
                            // the failure and a generic boss error is shown.
                            if (callback != null)
                            {
                                callback.onHitFailure();
                            }
                            MessageBox.showMessage(Lang.text("boss.error"), Lang.text("nosdcard.title"));
                            RequestManager.RequestManagerImpl.get().hideDialog();

                        }


                    } catch (JSONException e)
                    {
                        // This path covers a response that has no "boss" object or is not a JSON
                        // object.
                        if (callback != null)
                        {
                            callback.onHitFailure();
                        }
                        RequestManager.RequestManagerImpl.get().hideDialog();
                        Log.e("boss", "BossBattleWindow|hitBoss: bad data in response ");

                    }
                }
                else
                {
                    RequestManager.RequestManagerImpl.get().hideDialog();
                    if (callback != null)
                    {
                        callback.onHitFailure();
                    }
                    NetworkProtocol.onError(parameters);
                }
            }
        });


    }


    /**
     * Requests the friends who can be invited. It drops those already in the battle, repeated ids
     * and ids with no social info in FriendStorage. For example, a response of [5, 7, 5, 9], with
     * 7 already fighting and 9 unknown, lists friend 5 once.
     */
    private void showFriendWindow()
    {
        NetworkProtocol.bossInviteFriend(userBoss.bossId, bossData.joinMapObjectId, bossData.joinHpMin, new IHTTPCallback()
        {
            @Override
            public void httpCallback(HashMap<String, Object> parameters)
            {
                String status = (String) parameters.get("status");
                if (status.equals("OK") && !status.equals("no data"))
                {
                    List<UserSocialInfoData> listFriends = new ArrayList<UserSocialInfoData>();
                    JSONArray friends;
                    try
                    {
                        friends = ((JSONObject) parameters.get("response")).getJSONArray("boss_friends");
                        HashSet<Integer> idsBattle = userBoss.getUsersIds();
                        HashSet<Integer> ids = new HashSet<Integer>();

                        for (int i = 0; i < friends.length(); i++)
                        {

                            int uid = friends.getInt(i);
                            if (!idsBattle.contains(uid) && !ids.contains(uid))
                            {
                                UserSocialInfoData socData = FriendStorage.getFriendSocialInfoData(uid);
                                if (socData != null)
                                {
                                    listFriends.add(socData);
                                }
                            }
                            // Every id seen is recorded, including skipped ones, so a later repeat
                            // of the same id is ignored.
                            ids.add(uid);
                        }
                    } catch (JSONException e)
                    {
                        Log.e("boss", "BossBattleWindow|showFriendWindow: bad data in response ");
                        RequestManager.RequestManagerImpl.get().hideDialog();
                        MessageBox.showMessage(Lang.text("boss.error"), Lang.text("nosdcard.title"));
                        return;
                    }

                    // These options configure the friend chooser dialog. Choosing a friend posts
                    // the invite and returns true.
                    final HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("artikulId", 0);
                    options.put("friendsList", listFriends);
                    FriendGiftItem.OnChooseFriend callback = new FriendGiftItem.OnChooseFriend()
                    {

                        @Override
                        public boolean onChoose(int user_id)
                        {
                            inviteFriend(user_id);
                            return true;
                        }
                    };
                    options.put("callback", callback);
                    // The chooser is posted to the handler, and the loading dialog is hidden right
                    // after the post, not after the chooser appears.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIEND_CHOOSE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                        }
                    });
                    RequestManager.RequestManagerImpl.get().hideDialog();
                }
                else
                {
                    RequestManager.RequestManagerImpl.get().hideDialog();
                    // The boss-HP-minimum error disables the invite button on the handler's
                    // thread. Other codes go to the generic error handler, and a missing code
                    // shows the text from "textError".
                    Integer error = (Integer) parameters.get("error");
                    if (error != null)
                    {
                        if (error.intValue() == ServerConstans.E_SRV_BOSS_HP_MIN)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    inviteBtn.setEnabled(false);
                                }
                            });
                        }
                        else
                        {
                            NetworkProtocol.onError(parameters);
                        }
                    }
                    else
                    {
                        MessageBox.showMessage((String) parameters.get("textError"));
                    }

                }
            }
        });

    }

    /**
     * Posts a boss invite to the chosen user's wall with the battle id as a string and the boss
     * data id.
     */
    private void inviteFriend(int userId)
    {
        WallMessagePost wallPost = new WallMessagePost(getContext());
        wallPost.addBossInvite(userId, Integer.toString(userBoss.bossId), bossData.id);
    }

    /**
     * Detaches three button listeners and stops the timer, so onTimeEnd can no longer restore the
     * battle or dismiss the window. It runs from onCancel.
     */
    private void clear()
    {
        closeBtn.setOnClickListener(null);
        inviteBtn.setOnClickListener(null);
        teamBtn.setOnClickListener(null);

        if (timer != null)
        {
            timer.stop();
        }

    }


    /**
     * Ignores every click while a tutorial runs, because the tutorial drives the window through
     * TUTORIAL_ACTION. Otherwise super.onClick runs first, then the click is dispatched by view
     * id.
     */
    @Override
    public void onClick(View v)
    {
        if(TutorialManager.getInstance().inTutorial()) {
            return;
        }

        super.onClick(v);
        int id = v.getId();
        switch (id)
        {
            case R.id.ok_button:
                cancel();
                break;
            // Reuses the reward window with the flag set to true to show the full ranking.
            case R.id.boss_top_all_btn:
                BossUtils.showBossRewardWindow(bossData, userBoss, mapArtData, true);
                break;
            // Creates a team invite post for this battle. On success it asks whether to open the
            // boss wall, and a failure does nothing.
            case R.id.boss_team_btn:
                BossWallPost.get().createBossInvite(userBoss.bossId, new NetActionCallback()
                {
                    @Override
                    public void onSuccess()
                    {

                        askGoToBossWall();
                    }

                    @Override
                    public void onFailure()
                    {

                    }
                });
                break;
            case R.id.boss_invite_btn:
               showFriendWindow();
                break;
            case R.id.boss_instant_kill_btn:
                instantKillBoss();
                break;
        }
    }

    /**
     * Compares the current instant-kill price with the player's real money. For example, a price
     * of 50 with a balance of 40 opens the need-money window. Otherwise the button stays disabled
     * while the confirmation is open, and either confirm button enables it again. The blue button
     * calls hitBoss with the full HP and artikulId -1.
     */
    public void instantKillBoss() {
        if (userBoss == null)
        {
            return;
        }
        // Captured once, so the amount deducted on success is the price shown in the confirmation.
        final int price = userBoss.instantKillPrice;
        if (price > UserStorage.realMoneyControl())
        {
            NeedMoneyWindow nmw = new NeedMoneyWindow(mContext, null);
            nmw.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(nmw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            return;
        }
        instaKill.setEnabled(false);

        String cost = StrFuncs.getPrice(price, 2);
        // The formatted price is inserted into the localized warning template.
        String msg = String.format(Lang.text("exchangeWarning.instakill"), cost);

        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("title", "soc_timecheatMessageTitle");
        options.put("descr", msg);
        options.put("avatar", "Monster_Catherina.png");
        options.put("with_listener_on_dismiss", true);
        options.put("listener", new ConfirmWindow.OnConfirmListener() {
            @Override
            public void onRedButtonClick() {
                instaKill.setEnabled(true);
            }

            @Override
            public void onBlueButtonClick() {
                instaKill.setEnabled(true);
                hitBoss(userBoss.hp, -1, new BossWeaponItem.IOnBossHitSuccessListener() {

                    @Override
                    public void onHitSuccess() {
                        // Runs only after the server confirmed the kill. It lowers the local
                        // balance by the captured price, records the payment and reports the
                        // purchase.
                        UserStorage.setRealMoney(UserStorage.getRealMoney() - price);
                        User.user_make_payment(2, -price);

                        UserStorage.sendDevToDevItemPurchase("boss_" + userBoss.bossId, "boss_instant_kill", 1, price, 2);
                    }

                    @Override
                    public void onHitFailure() {
                        MessageBox.showMessage(Lang.text("instant.kill.boss.error"));
                    }
                });
            }
        });


        Dialog dialog = new ConfirmWindow(getContext(), options);
        // Touching outside does not close the confirmation, so the player has to press one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
    }

    /**
     * Runs when the dialog is cancelled: by the close button, by back, in showBossRewardWindow, or
     * when update finds a finished battle. A plain dismiss, as on timer end or in askGoToBossWall,
     * does not call this listener.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        clear();

        GameEvents.dispatchEvent(GameEvents.Events.BOSS_WND_UNLOCK);
    }

    /**
     * Tutorial step 2 asks to open the boss wall. Any other step fakes a single hit on screen. For
     * example, bossData.hp 100 shows "99/100" and 99 percent HP. It then registers the tutorial
     * listeners again and fires the update and visible events so the tutorial moves on.
     */
    @Override
    public void onTutorialAction() {
        int tutorStepNum = TutorialManager.getInstance().getStepNumber();
        if(tutorStepNum == 2)
        {
            askGoToBossWall();
        }
        else {
            int newBossHP = bossData.hp - 1;
            hp.setText(newBossHP + "/" + bossData.hp);
            hit.setText(1 + "/" + bossHitsCount);
            int progHP = (int) (((double) newBossHP / (double) bossData.hp) * 100);
            hpProgress.setProgress(progHP);
            int progHit = (int) (((double) 1 / (double) bossHitsCount) * 100);
            hitProgress.setProgress(progHit);

            GameEvents.addListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
            GameEvents.addListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
            GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);

            GameEvents.dispatchEvent(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL);
            GameEvents.dispatchEvent(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL);
        }
    }

    /**
     * BOSS_WND_UPDATE redraws the weapon grid on the handler's thread. Each tutorial event is
     * handled only once: its listener is removed before the step handler runs.
     */
    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (eventType == GameEvents.Events.BOSS_WND_UPDATE && weaponAdapter != null && weaponGrid != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    weaponAdapter.notifyDataSetChanged();
                    weaponGrid.invalidateViews();
                }
            });
        }

        if(eventType == GameEvents.Events.TRY_TO_UPDATE_TUTORIAL)
        {
            GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
            onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
        }
        else if(eventType == GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL)
        {
            GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
            onTutorialStepVisible();
        }
        else if(eventType == GameEvents.Events.TUTORIAL_ACTION)
        {
            GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
            onTutorialAction();
        }
    }

    /**
     * During a tutorial on screens at least 700 high, it sets the left margin to 40 and vertically
     * centers a 750-high frame. For example, SCR_HEIGHT 1080 with SCALE 1.2 gives (900 - 750) / 2
     * = 75, and the margin is negative when the scaled height is below 750. In all other cases
     * only the left margin, 155, is set.
     */
    public void setXHDPI() {
        if(TutorialManager.getInstance().inTutorial() && LiquidStorage.SCR_HEIGHT >= 700) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.frame).getLayoutParams();
            params.leftMargin = 40;
            int marginY = (int) ((LiquidStorage.SCR_HEIGHT / LiquidStorage.SCALE - 750) / 2f);
            params.topMargin = marginY;
            findViewById(R.id.frame).setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.frame).getLayoutParams();
            params.leftMargin = 155;
            findViewById(R.id.frame).setLayoutParams(params);
        }
    }

    /**
     * Produces one grid cell per weapon in the list it was given. getItemId always returns 0, and
     * getView rebinds data and callback on every call, whether the view is new or recycled.
     */
    private class WeaponAdapter extends BaseAdapter
    {
        private ArrayList<BossWeaponData> weaponList;
        private SparseArray<UserBossWeaponData> userWeaponList;

        public WeaponAdapter(ArrayList<BossWeaponData> weapons, SparseArray<UserBossWeaponData> userWeapons)
        {
            super();
            this.weaponList = weapons;
            this.userWeaponList = userWeapons;

        }

        @Override
        public int getCount()
        {
            return weaponList.size();
        }

        @Override
        public BossWeaponData getItem(int position)
        {
            return weaponList.get(position);
        }

        public UserBossWeaponData getUserItem(int artikulId)
        {
            return userWeaponList == null ? null : userWeaponList.get(artikulId);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            BossWeaponItem weaponItem;
            if (convertView == null)
            {
                // A new cell takes the window's current type, and a recycled cell keeps the type
                // it was created with.
                weaponItem = new BossWeaponItem(mContext, type);
            }
            else
            {
                weaponItem = (BossWeaponItem) convertView;
            }

            BossWeaponData weaponData = getItem(position);

            // The user's own data is looked up by artikulId and is null when the user has none or
            // the map is null.
            weaponItem.initData(weaponData, getUserItem(weaponData.artikulId));

            // The callback is reset on every bind, so recycled cells always route their hits to
            // this window's hitBoss.
            weaponItem.initCallback(new BossWeaponItem.IOnBossWeaponUseListener()
            {
                @Override
                public void onWeaponUse(int dmg, int artikulId, BossWeaponItem.IOnBossHitSuccessListener callback)
                {
                    hitBoss(dmg, artikulId, callback);
                }
            });

            // Only the cell at position 0 is switched into tutorial mode.
            if(TutorialManager.getInstance().inTutorial() && position == 0) {
                weaponItem.tutorBossWall();
            }
            return weaponItem;
        }
    }



    /**
     * Sets the avatar and type, then the captions whose keys start with "bossAttackWnd" followed
     * by type. It must run before update, which divides by the bossHitsCount set here.
     */
    private void initText()
    {
        LoaderImageView.LoaderImageViewToExist(avatar, "gfx/images/data/bosses/" + bossData.picture);
        type = bossData.getBossAction();

        String prefix = "bossAttackWnd" + type;

        timerText.setText(Lang.text("bossAttackWnd.time_rest_txt"));
        topTitle.setText(Lang.text(prefix + ".top3_txt"));
        hitTitle.setText(Lang.text(prefix + ".today_hits_txt"));
        weaponTitle.setText(Lang.text(prefix + ".rating_header"));
        inviteText.setText(Lang.text(prefix + ".invite_txt"));

        topAllBtn.setText(Lang.text("bossAttackWnd.top_button"));
        inviteBtn.setText(Lang.text("bossAttackWnd.invite_button"));
        teamBtn.setText(Lang.text("bossattackwnd.invite_msg"));

        // The team button is shown when the boss-wall tutor status is -1 or while any tutorial
        // runs.
        boolean showTeamBtn = LiquidStorage.getTutorBossWallStatus() == -1 ? true : false;
        if(TutorialManager.getInstance().inTutorial()) showTeamBtn = true;
        teamBtn.setVisibility(showTeamBtn ? View.VISIBLE : View.GONE);
        closeBtn.setText(Lang.text("mw.close"));

        instaKillText.setText(Lang.text("instant.kill.boss"));

        int instantKillPrice;
        if (userBoss != null) {
            instantKillPrice = userBoss.instantKillPrice;
        } else {
            instantKillPrice = bossData.instantKillPrice;
        }
        instaKillPrice.setText(Integer.toString(instantKillPrice));
        // For example, 10 daily hits and a modifier of 2 allow 12 hits, which gives the displayed
        // "x/12" and the hitBoss limit.
        bossHitsCount = (userBoss != null ? userBoss.hitsPerDay : bossData.hitsPerDay) + bossData.modifHitsPerDay;


        // The instant-kill block appears only for a positive price and is hidden at 0.
        if (instantKillPrice > 0)
        {
            instantKillContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            instantKillContainer.setVisibility(View.GONE);
        }

        // Resets the hit bar and the HP drawable to green, and update later switches to yellow or
        // red as HP falls.
        hitProgress.setProgress(0);
        hpProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.boss_hp_progress_clip_green));
    }

    /**
     * Draws the no-battle preview at full HP with zero hits and no top players. The title and
     * bubble use bossData's keys directly, with no map-code fallback.
     */
    private void initBossWallTutorial()
    {
        title.setText(Lang.text(bossData.attackWndTitle));
        replic.setText(Lang.text(bossData.replica));
        initText();


        hp.setText(bossData.hp + "/" + bossData.hp);
        hit.setText(0 + "/" + bossHitsCount);

        hpProgress.setProgress(100);
        hitProgress.setProgress(0);

        for (int i = 0; i < 3; i++) topItems[i].setVisibility(View.GONE);
    }

    /**
     * Спрашивает, перейти ли на стену боссов
     */
    private void askGoToBossWall()
    {
        // Built on the current activity. During a tutorial, any close of the box dismisses this
        // window. Otherwise only OK dismisses it and opens the boss wall on the main thread,
        // posting through runOnUiThread when called from another thread.
        MessageBox.Builder builder = new MessageBox.Builder(LiquidStorage.getCurrentActivity());
        builder.setMessageColor(R.color.black);
        builder.setTitle(Lang.text("soc_timecheatMessageTitle"));
        builder.setMessage(Lang.text("bossInvite.GoToWallPerm"));
        builder.setTextOk(Lang.text("yes_word"));
        builder.setTextCancel(Lang.text("no_word"));

        if (TutorialManager.getInstance().inTutorial())
        {
            builder.setAsTutorStep(true);
            builder.setListener(new MessageBox.MessageBoxListener()
            {
                @Override
                public void onClose(int status) {
                    dismiss();
                }
            });
        }
        else
        {
            builder.setListener(new MessageBox.MessageBoxListener() {
                @Override
                public void onClose(int status)
                {
                    if (status == MessageBox.STATUS_OK)
                    {
                        dismiss();
                        if (Looper.getMainLooper() == Looper.myLooper())
                        {
                            BossWallPost.get().showWallWindow();
                        }
                        else
                        {
                            LiquidStorage.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    BossWallPost.get().showWallWindow();
                                }
                            });
                        }
                    }
                }
            });
        }

        builder.show();
    }

    /**
     * During a tutorial, it waits 50 ms, then updates the tutorial step and removes the
     * TRY_TO_UPDATE listener so a later dispatch does not repeat that step. It then fires
     * TRY_TO_VISIBLE, which onGameEvent handles once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(TutorialManager.getInstance().inTutorial())
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTutorialStepUpdate(TutorialParams.Class.BossBattleWindow);
                    GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, BossBattleWindow.this);
                    Log.d("tutor|initBossWallTutorial", "TRY_TO_VISIBLE_TUTORIAL");
                    GameEvents.dispatchEvent(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL);
                }
            }, 50);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the BOSS_WND_UPDATE listener that preInit registered.
        GameEvents.removeListener(GameEvents.Events.BOSS_WND_UPDATE, this);
    }
}
