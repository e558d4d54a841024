/*
 * Runs the client flow that starts or resumes a boss battle tied to a map artefact. The artefact,
 * the boss definition and an optional invite are kept as shared state; a lock flag lets only one
 * server request run at a time. The public entry points set that state, then fetch the user's
 * battles from the server. parseBossBattles syncs local storage with the response and picks a
 * battle, and showBossBattleWindow opens the battle or reward window, or restores the artefact
 * when time ran out; if no battle is found, the private path creates one. The lock is set before
 * each request and cleared in every callback branch, and also when the BOSS_WND_UNLOCK game event
 * arrives.
 */
package com.elravo.mmandroid.bosses;

import android.util.Log;

import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserBossInviteData;
import com.elravo.mmandroid.dataex.UserBossWeaponData;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.wall.NetActionCallback;
import com.elravo.mmandroid.wall.WallMessageData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BossBattleHandler implements IGameEvent {
    private UserBossInviteData inviteData;
    /**
     * Set before a server request and cleared when its callback finishes, so repeated taps send no
     * second request while one is pending.
     */
    private boolean lockBossBattle = false;
    private MapArtefactData mapArtData;
    private BossData bossData;

    /**
     * Leaves mapArtData and bossData null; they must be set through checkExistBosses or a
     * tryShowBossBattle overload that takes a MapArtefactData before the invite overload can run.
     */
    public BossBattleHandler() {
        GameEvents.addListener(GameEvents.Events.BOSS_WND_UNLOCK, this);
    }

    public BossBattleHandler(MapArtefactData mapArtData) {
        this.mapArtData = mapArtData;
        bossData = BossData.BossStorage.get().getData(mapArtData.bossId);
        GameEvents.addListener(GameEvents.Events.BOSS_WND_UNLOCK, this);
    }

    public BossBattleHandler(MapArtefactData mapArtData, BossData bossData) {
        this.mapArtData = mapArtData;
        this.bossData = bossData;
        GameEvents.addListener(GameEvents.Events.BOSS_WND_UNLOCK, this);
    }

    public void lock() {
        lockBossBattle = true;
    }

    public void unlock() {
        lockBossBattle = false;
    }

    public boolean isLockBossBattle() {
        return lockBossBattle;
    }

    /**
     * Returns true when local storage holds at least one battle for this boss with a status below
     * FIN, even when no request is sent because the lock is held; otherwise it returns false and
     * sends no request. It also prunes finished and expired local records.
     */
    public boolean checkExistBosses(MapArtefactData artefactData, final NetActionCallback listener) {
        boolean result;
        mapArtData = artefactData;
        // bossData is loaded only when it is null, so a definition set earlier is kept even if
        // artefactData names another boss.
        if (bossData == null) bossData = BossData.BossStorage.get().getData(artefactData.bossId);
        boolean notExistBattles = true;
        try {
            final Collection<UserBossData> bossesOwner = UserBossData.UserBossStorage.get().listByIndex(1, mapArtData.bossId);
            if (bossesOwner != null && !bossesOwner.isEmpty()) {
                ArrayList<Integer> removeArr = new ArrayList<>();
                long curtime = MiscFuncs.getSystemTime();
                for (UserBossData ub : bossesOwner) {
                    // The two checks are separate: an unfinished record older than the cutoff
                    // still makes the result true, and then it is removed as well. For example,
                    // one FIN record plus one unfinished record created 21 days ago gives true and
                    // removes both.
                    if (ub.status < UserBossData.BOSS_STATUS_FIN) notExistBattles = false;
                    if (ub.status >= UserBossData.BOSS_STATUS_FIN) removeArr.add(ub.id);
                    else {
                        // battles older than 20 days are dropped
                        if (curtime > (ub.cTime + 1728000L))
                            removeArr.add(ub.id);
                    }
                }
                for (Integer id : removeArr) {
                    UserBossData.UserBossStorage.get().remove(id);
                }
            }
        } catch (Exception e) {
            // A failure while pruning is only logged; the result rests on whatever notExistBattles
            // had reached.
            e.printStackTrace();
        }
        if (!notExistBattles) {
            if (!lockBossBattle) {
                lock();
                NetworkProtocol.bosses(new IHTTPCallback() {
                    @Override
                    public void httpCallback(HashMap<String, Object> data) {
                        String status = (String) data.get("status");
                        if (status.equals("OK") && !status.equals("no data")) {
                            try {
                                RequestManager.RequestManagerImpl.get().hideDialog();
                                JSONArray battles = ((JSONObject) data.get("response")).getJSONArray("bosses");
                                // Here a null from parseBossBattles, including one caused by bad
                                // JSON in the battle list, leads to onFailure instead of a new
                                // battle.
                                UserBossData lastBoss = parseBossBattles(battles);
                                // With no battle to show, this path never creates one: the lock is
                                // released, then a listener gets onFailure.
                                if (lastBoss == null) {
                                    unlock();
                                    if (listener != null) {
                                        listener.onFailure();
                                    }
                                } else showBossBattleWindow(lastBoss);
                            } catch (JSONException e) {
                                Log.e("boss", "EventMessageCryptWnd|checkExistBosses: bad data in response ");
                                unlock();
                            }

                        } else {
                            RequestManager.RequestManagerImpl.get().hideDialog();
                            MessageBox.showMessage((String) data.get("textError"));
                            unlock();
                        }
                    }
                });
            }
            result = true;
        } else {
            // No boss battles
            result = false;
        }
        return result;
    }

    public void tryShowBossBattle(MapArtefactData mapData, BossData bData) {
        mapArtData = mapData;
        bossData = bData;
        checkExistBosses();
    }

    public void tryShowBossBattle(MapArtefactData mapData) {
        mapArtData = mapData;
        bossData = BossData.BossStorage.get().getData(mapData.bossId);
        checkExistBosses();
    }

    /**
     * The invite is stored and later passed to createBossBattle when the server returns no battle
     * to resume; it is ignored when a battle already exists.
     */
    public void tryShowBossBattle(UserBossInviteData inviteData) {
        if (mapArtData == null || bossData == null) {
            MessageBox.showMessage("Not enough data", "Error");
        } else {
            this.inviteData = inviteData;
            checkExistBosses();
        }
    }

    /**
     * Statuses other than CREATE, REWARD, FIN and TIMEOUT open no window, but the lock is still
     * released at the end.
     */
    private void showBossBattleWindow(final UserBossData lastBoss) {
        if (lastBoss.status == UserBossData.BOSS_STATUS_CREATE)
            BossUtils.showBossBattleWindow(bossData, lastBoss, mapArtData);
        else if (lastBoss.status == UserBossData.BOSS_STATUS_REWARD)
            BossUtils.showBossRewardWindow(bossData, lastBoss, mapArtData, false);
        else if (lastBoss.status == UserBossData.BOSS_STATUS_FIN || lastBoss.status == UserBossData.BOSS_STATUS_TIMEOUT) {
            // For a finished or timed-out battle, the artefact is restored and the weapon
            // cooldowns for this boss are cleared before the message is shown.
            BossUtils.restoreBossBattle(mapArtData, 0, true);
            UserBossWeaponData.UserBossWeaponStorage.get().clearWeaponsCooldown(bossData.id);
            // runOnUiThread puts the dialog on the UI thread, whichever thread this callback runs
            // on.
            LiquidStorage.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageBox.showMessage(Lang.text("boss_time_over"), Lang.text("soc_timecheatMessageTitle"));
                }
            });
        }
        unlock();
    }

    /**
     * Does nothing when the lock is held or BossUtils.checkUserRegister() returns false. Unlike
     * the public method, it skips local pruning and creates a battle when none can be resumed.
     */
    private void checkExistBosses() {
        if (!lockBossBattle) {
            if (BossUtils.checkUserRegister()) {
                lock();
                NetworkProtocol.bosses(new IHTTPCallback() {
                    @Override
                    public void httpCallback(HashMap<String, Object> data) {
                        String status = (String) data.get("status");
                        if (status.equals("OK") && !status.equals("no data")) {
                            try {
                                JSONArray battles = ((JSONObject) data.get("response")).getJSONArray("bosses");
                                UserBossData lastBoss = parseBossBattles(battles);
                                if (lastBoss == null) {
                                    // The lock stays held during creation; the createBossBattle
                                    // callback releases it through showBossBattleWindow or unlock.
                                    createBossBattle(inviteData);
                                } else showBossBattleWindow(lastBoss);
                                RequestManager.RequestManagerImpl.get().hideDialog();
                            } catch (JSONException e) {
                                Log.e("boss", "EventMessageCryptWnd|checkExistBosses: bad data in response ");
                                unlock();
                            }

                        } else {
                            RequestManager.RequestManagerImpl.get().hideDialog();
                            MessageBox.showMessage((String) data.get("textError"));
                            unlock();
                        }
                    }
                });
            }
        }
    }

    private UserBossInviteData parseJoinRequests(JSONArray requests) throws JSONException {
        JSONObject request;
        UserBossInviteData result = new UserBossInviteData();
        UserBossData boss;
        for (int i = 0; i < requests.length(); i++) {
            request = requests.getJSONObject(i);
            result.id = request.getInt("id");
            result.friendId = request.getInt("from_user_id");
            result.friendBossId = request.getInt("boss_id");
            result.tbossId = request.getInt("tboss_id");
            boss = UserBossData.UserBossStorage.get().itemByUniqueIndex(0, result.friendBossId);
            if (boss == null && result.tbossId == bossData.id) return result;
        }
        return null;
    }

    private UserBossData parseBossBattles(JSONArray battles) {
        JSONObject battle;
        UserBossData result = null;
        try {
            ArrayList<Integer> existIds = new ArrayList<Integer>();
            ArrayList<UserBossData> restoreArray = new ArrayList<UserBossData>();
            int bossId = mapArtData.bossId;
            // Club artefacts map their boss id through BossUtils.getDance, and the mapped id is
            // used both for matching server battles and for the local lookup below.
            if (mapArtData.isClub()) bossId = BossUtils.getDance(mapArtData.code, bossId);
            for (int i = 0; i < battles.length(); i++) {
                battle = battles.getJSONObject(i);
                int tbossId = battle.getInt("tboss_id");
                int status = battle.getInt("status");
                int bossIdSvr = battle.getInt("id");
                // Every server id is recorded, whatever boss it belongs to, so the pruning step
                // below keeps any local record the server still lists.
                existIds.add(bossIdSvr);
                if (tbossId == bossId) {
                    UserBossData boss = UserBossData.UserBossStorage.get().itemByUniqueIndex(0, bossIdSvr);
                    // An existing local record is updated in place; otherwise a new instance is
                    // created from the server data.
                    if (boss != null)
                        BossUtils.changeBossInstance(battle, boss);
                    else boss = BossUtils.createBossInstance(battle);
                    // Only battles in CREATE or REWARD state are candidates to reopen.
                    if (status == UserBossData.BOSS_STATUS_CREATE || status == UserBossData.BOSS_STATUS_REWARD)
                        restoreArray.add(boss);
                }
            }
            // When several battles qualify, the first in server order is chosen.
            if (restoreArray.size() > 0) result = restoreArray.get(0);
            else {
                boolean hasNoEnded = false;
                Collection<UserBossData> bosses = UserBossData.UserBossStorage.get().listByIndex(1, bossId);
                ArrayList<UserBossData> bossesArray = null;
                if (bosses != null && bosses.size() > 0) {
                    bossesArray = new ArrayList<UserBossData>(bosses);
                    // Only the last record in the local listing order is checked for being
                    // unfinished.
                    hasNoEnded = bossesArray.get(bossesArray.size() - 1).status < UserBossData.BOSS_STATUS_FIN;
                }
                if (bossesArray != null) {
                    ArrayList<Integer> removeArr = new ArrayList<Integer>();
                    for (UserBossData ub : bossesArray) {
                        // Local records whose bossId is absent from the server ids are deleted.
                        if (!existIds.contains(ub.bossId)) removeArr.add(ub.id);
                    }
                    for (Integer id : removeArr) UserBossData.UserBossStorage.get().remove(id);
                }
                if (hasNoEnded) {
                    // A placeholder record whose only set field is the TIMEOUT status makes
                    // showBossBattleWindow take the restore branch.
                    result = new UserBossData();
                    result.status = UserBossData.BOSS_STATUS_TIMEOUT;
                }
            }
        } catch (JSONException e) {
            Log.e("boss", "EventMessageCryptWnd|parseBossBattles: bad data in response ");
            // The JSON calls are all inside the loop, so after an error result is still null and
            // callers treat it as no battle.
            unlock();
        }
        return result;
    }

    /**
     * invite may be null for a battle that the user starts alone.
     */
    private void createBossBattle(final UserBossInviteData invite) {
        NetworkProtocol.bossCreate(bossData, invite, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> data) {
                String status = (String) data.get("status");
                if (status.equals("OK") && !status.equals("no data")) {
                    try {
                        JSONObject response = ((JSONObject) data.get("response"));
                        JSONObject battle = (JSONObject) response.get("boss");
                        UserBossData lastBoss = BossUtils.createBossInstance(battle);
                        RequestManager.RequestManagerImpl.get().hideDialog();
                        showBossBattleWindow(lastBoss);
                        RequestManager.RequestManagerImpl.get().hideDialog();
                        // After accepting an invite, the listener is told to delete the matching
                        // wall request message.
                        if (invite != null && invite.listener != null)
                            invite.listener.onMessageDelete(invite.id, WallMessageData.TYPE_BOSS_REQUEST);
                    } catch (JSONException e) {
                        Log.e("boss", "EventMessageCryptWnd|createBossBattle: bad data in response ");
                        unlock();
                    }
                } else {
                    // Server errors are reported through NetworkProtocol.onError, and the lock is
                    // released.
                    NetworkProtocol.onError(data);
                    unlock();
                }
            }
        });
    }

    @Override
    public void onGameEvent(GameEvents.Events event) {
        // Lets the boss windows release the lock once they close, so a new request can start.
        if (event == GameEvents.Events.BOSS_WND_UNLOCK) unlock();
    }

}
