/*
 * Manages the animated figures of the player's friends walking over room graphs, on the home map
 * or cellar and on another player's map during a visit. updateFriends, also run on each
 * UPDATE_MAP_USER_FRIENDS event the constructor subscribes to, refreshes the locked friend in a
 * randomly chosen jail room and adds up to 15 free-friend walkers, giving helping and recently
 * helped friends different icons. loadFriendsOnFriendMap hides the own walkers and builds a
 * separate set for the visited map, and loadOurFriendBack tears that set down and restores the own
 * walkers, so the two calls form a pair. Clicks either open a dialog that picks the helping friend
 * or wake a friend on the visited map, and each such state change updates quest goals and hands
 * the finished quests to BaseCommand.success.
 */
package com.elravo.mmandroid.graph;

import android.util.Log;

import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.UserSocialInfo;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.design.components.WalkerSprite;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;

public class FriendWalkerManager implements IGameEvent {

    private static final String  TAG = FriendWalkerManager.class.getSimpleName();

    private Graph graph;
    /**
     * Room codes shown in the cellar scene; lockFriend checks the jail room against this list to
     * put the locked friend's sprite on the cellar's scene and floater layer instead of the main
     * map's.
     */
    private static final ArrayList<String> ROOMS_CELLAR;

    static {
        ROOMS_CELLAR = new ArrayList<String>();
        ROOMS_CELLAR.add("_laundry_room_");
        ROOMS_CELLAR.add("_garage_room_");
        ROOMS_CELLAR.add("_larder_room_");
        ROOMS_CELLAR.add("_gym_room_");
        ROOMS_CELLAR.add("_pool_room_");
    }

    /**
     * Locked-friend state, set by lockFriend and cleared by removeLockedFriend; if no jail room
     * can be chosen, lockedFriend stays set while jailRoomCode stays null and no walker is
     * created.
     */
    private UserSocialInfoData lockedFriend;
    private GraphWalker lockedFriendWalker;
    private String jailRoomCode;

    /**
     * Walkers for the visited player's map, filled by loadFriendsOnFriendMap and emptied by
     * removeFriendsOnFriendMap, kept apart from the own walkers so both sets can exist at once.
     */
    private Map<UserSocialInfoData, GraphWalker> friendMapWalkers = new HashMap<UserSocialInfoData, GraphWalker>();
    private GraphWalker playerWalker;

    /**
     * Own-map walkers keyed by friend data; lookups by friend object depend on
     * UserSocialInfoData's equals and hashCode.
     */
    private Map<UserSocialInfoData, GraphWalker> friendWalkers = new HashMap<UserSocialInfoData, GraphWalker>();
    /**
     * The single friend currently marked as helping, and that friend's walker, so its icon can be
     * reset when another friend takes over.
     */
    private UserSocialInfoData helpingFriend;
    private GraphWalker helpingFriendWalker;
    /**
     * Chooses the cellar floater layer and the cellar jail-room codes for free-friend walkers.
     */
    private boolean isCellar = false;

    /**
     * Subscribing here makes updateFriends run on every UPDATE_MAP_USER_FRIENDS event for as long
     * as the listener stays registered.
     */
    public FriendWalkerManager(Graph graph, boolean isCellar) {
        this.graph = graph;
        this.isCellar = isCellar;
        GameEvents.addListener(GameEvents.Events.UPDATE_MAP_USER_FRIENDS, this);
    }

    /**
     * Tests the touch's scene coordinates against each own walker's clip rectangle and stops at
     * the first hit; the local coordinates are not used, and walkers on a visited map are not
     * checked.
     */
    public boolean isFriendWalkersTouch(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
                                        float pTouchAreaLocalY) {
        boolean touched = false;

        if (friendWalkers.isEmpty()) {
            return touched;
        }

        Collection<GraphWalker> friends = friendWalkers.values();
        for (GraphWalker friend : friends) {
            if (friend.visual.mClip.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                touched = true;
                break;
            }
        }

        return touched;
    }

    /**
     * A null list falls back to RoomDataStorage.getJailRoomCodes(false, isCellar); an empty list
     * yields null; otherwise one code is picked uniformly, e.g. three codes give nextInt(3), an
     * index from 0 to 2.
     */
    private String selectJailRoom(List<String> friendsExcludedRooms) {
        String roomCode = null;

        if (friendsExcludedRooms == null) {
            friendsExcludedRooms = RoomDataStorage.getJailRoomCodes(false, isCellar);
        }

        if (friendsExcludedRooms.size() == 0) {
            return roomCode;
        }

        Random r = new Random();
        roomCode = friendsExcludedRooms.get(r.nextInt(friendsExcludedRooms.size()));

        return roomCode;
    }

    /**
     * False while no jail room is chosen; once one is, roomCode must not be null because equals is
     * called on it.
     */
    public boolean containsLockedFriend(String roomCode) {
        return jailRoomCode == null ? false : roomCode.equals(jailRoomCode);
    }

    /**
     * Does nothing while a locked friend is already held, so repeated calls from updateFriends
     * keep the same jail room and walker.
     */
    public void lockFriend() {
        if (lockedFriend != null)
            return;

        lockedFriend = FriendStorage.getLockedFriend();

        if (lockedFriend == null) {
            return;
        }

        jailRoomCode = selectJailRoom(null);

        if (jailRoomCode == null) {
            return;
        }

        // The walker gets only the jail room's subgraph, so its neighbour lookups never lead out
        // of that room.
        Graph lockedFriendsRoom = this.graph.getRoomSubgraph(jailRoomCode);
        Vertex startPoint = lockedFriendsRoom.selectFriendStartVertex();

        // Friend spawns are the room's named vertices other than monster tracks; a room without
        // any cannot host the walker, and the method returns with lockedFriend and jailRoomCode
        // already set.
        if (startPoint == null) {
            Log.w(TAG,
                    String.format("Room %s has no associated vertexes! Cannot create walker here.",
                            jailRoomCode));
            return;
        }

        MapGameObject mapObject = GameObjectManager.get().getMapObject();
        WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;
        WalkerSprite locked = factory.getLockedFriendSprite(lockedFriend.nickname);

        Scene scene;
        Entity layerObjects;
        if (ROOMS_CELLAR.contains(jailRoomCode)) {
            scene = GameObjectManager.get().getCellarGameObject().getScene();
            layerObjects = GameObjectManager.get().getCellarGameObject().getMapContainer()
                    .getLayerFloater();
        } else {
            scene = GameObjectManager.get().getMapObject().getScene();
            layerObjects = GameObjectManager.get().getMapObject().getMapContainer()
                    .getLayerFloater();
        }
        // The locked friend walks with the monster vertex policy on the chosen scene's floater
        // layer, starting at the random spawn vertex.
        WalkerVisualComponent vc = WalkerVisualComponent.getMonster(layerObjects, scene, locked);
        lockedFriendWalker = new GraphWalker(lockedFriendsRoom, vc, new MonsterVertexPolicy());
        lockedFriendWalker.attach(startPoint);
    }

    /**
     * Only clears the locked flag, saves it and records quest progress; the walker is removed
     * later, when updateFriends sees the flag cleared and calls removeLockedFriend.
     */
    public void unlockFriend() {
        if (lockedFriend != null) {
            lockedFriend.locked = false;
            UserSocialInfo.social_info_save(lockedFriend);
            Quest.quest_update_goal("FRIEND_FREE", 0, 1);
            HashMap<String, Object> out = new HashMap<String, Object>();
            HashMap<String, ArrayList<Integer>> fin_quests = Quest.check_quest_fin(0, null);
            out.put("fin_quests", fin_quests);
            BaseCommand.success(out);
        }
    }

    public UserSocialInfoData getLockedFriend() {
        return lockedFriend;
    }

    /**
     * Builds an own-map walker for a free friend on the current map or cellar layer, confined to
     * the jail rooms returned for true.
     */
    private void addFriendWalker(UserSocialInfoData friend) {
        MapGameObject mapObject = GameObjectManager.get().getMapObject();
        WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;
        WalkerSprite friendIcon = factory.getFriendSprite(friend.nickname);
        WalkerVisualComponent vc = WalkerVisualComponent.getMonster(
                isCellar ? GameObjectManager.get().getCellarGameObject().getMapContainer()
                        .getLayerFloater() :
                        GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater(),
                LiquidStorage.getMapActivity().getEngine().getScene(), friendIcon);
        Graph friendGraph = graph.getRoomSubgraph(isCellar ?
                RoomDataStorage.getJailRoomCodesCellar(true) :
                RoomDataStorage.getJailRoomCodes(true));
        GraphWalker friendWalker = new GraphWalker(friendGraph, vc, new MonsterVertexPolicy());
        // The start vertex is chosen by the walker itself from the graph it was given.
        friendWalker.attach(friendWalker.selectStartVertex());
        // While visiting another player, own-map walkers get no click handler.
        if (!LiquidStorage.isOtherPlayer()) {
            vc.setClickHandler(new OnFriendClickListener(friend));
        }
        friendWalkers.put(friend, friendWalker);
    }

    /**
     * Builds a visited-map walker on the given subgraph of opened rooms and always uses the main
     * map's layer.
     */
    private void addFriendWalkerMap(UserSocialInfoData friend, Graph localGraph) {
        MapGameObject mapObject = GameObjectManager.get().getMapObject();
        WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;
        WalkerSprite friendIcon = factory.getFriendSprite(friend.nickname);
        WalkerVisualComponent vc = WalkerVisualComponent.getMonster(
                GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater(),
                LiquidStorage.getMapActivity().getEngine().getScene(), friendIcon);
        GraphWalker friendWalker = new GraphWalker(localGraph, vc, new MonsterVertexPolicy());
        friendWalker.attach(friendWalker.selectStartVertex());
        // Clickable only when the visited player is among our friends, this friend was helped
        // within the last 24 hours, and is neither locked nor helping.
        if (FriendStorage.getFriendSocialInfoData(OtherUserStorage.id) != null && MiscFuncs.TimeUnit.HOURS.getElapsedTime(friend.helpedTime) < 24 && !friend.locked && ! friend.helps)
            vc.setClickHandler( new OnFriendClickListener(friend));
        friendMapWalkers.put(friend, friendWalker);
    }

    /**
     * Own walkers are paused and hidden, not detached, so loadOurFriendBack can show them again
     * unchanged.
     */
    public void loadFriendsOnFriendMap() {
        for (GraphWalker w: friendWalkers.values()) {
            w.visual.pause();
            w.visual.setVisible(false);
        }

        if (lockedFriendWalker != null) {
            lockedFriendWalker.visual.pause();
            lockedFriendWalker.visual.setVisible(false);
        }

        // Room ids of the visited player are turned into room codes; ids RoomDataStorage does not
        // know are skipped, and the walkers are confined to the resulting subgraph.
        List<String> openedRooms = new ArrayList<String>();

        for(Integer rid: OtherUserStorage.roomList.keySet()) {
            RoomData roomData = RoomDataStorage.getRoom(rid);
            if (roomData != null)
                openedRooms.add(roomData.code);
        }

        Graph g = graph.getRoomSubgraph(openedRooms);

        MapGameObject mapObject = GameObjectManager.get().getMapObject();
        WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;

        // Random subset of at most 15 friends, e.g. 20 friends yield 15 random ones and 7 yield
        // all 7; subList is a view of the shuffled list.
        List<UserSocialInfoData> friends = OtherUserStorage.getFriendsWithoutMe();
        Collections.shuffle(friends);
        int limit = friends.size();
        if (limit > 15) {
            limit = 15;
        }

        friends = friends.subList(0, limit);

        for (UserSocialInfoData friend: friends ) {
            addFriendWalkerMap(friend, g);
            // Icon priority is locked, then helping, then helped within the last 24 hours
            // (sleeping); other friends keep the plain friend sprite.
            if (friend.locked) {
                WalkerSprite sprite = friendMapWalkers.get(friend).visual.mIcon;
                sprite.changeSprite(factory.getLockedFriendIcon());
            } else if (friend.helps) {
                friendMapWalkers.get(friend).visual.mIcon.changeSprite(factory.getHelpingFriendIcon());
            } else if (MiscFuncs.TimeUnit.HOURS.getElapsedTime(friend.helpedTime) < 24) {
                friendMapWalkers.get(friend).visual.mIcon.changeSprite(factory.getSleepingFriendIcon());
            }
        }

        // The player also walks on the visited map, shown with the helping icon, and only when the
        // player's social info is available.
        UserSocialInfoData playerSocData = UserStorage.getSocialInfo();
        if (playerSocData != null) {
            WalkerSprite friendIcon = factory.getFriendSprite(playerSocData.nickname);
            WalkerVisualComponent vc = WalkerVisualComponent.getMonster(
                    GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater(),
                    LiquidStorage.getMapActivity().getEngine().getScene(), friendIcon);
            vc.mIcon.changeSprite(factory.getHelpingFriendIcon());
            playerWalker = new GraphWalker(g, vc, new MonsterVertexPolicy());
            playerWalker.attach(playerWalker.selectStartVertex());
        }
    }

    public GraphWalker getPlayerWalker() { return playerWalker; }

    /**
     * Detaches and forgets every visited-map walker and the player's walker; own walkers are not
     * touched.
     */
    public void removeFriendsOnFriendMap() {
        for (GraphWalker w: friendMapWalkers.values()) {
            w.detach();
        }
        friendMapWalkers.clear();
        if (playerWalker != null) {
            playerWalker.detach();
            playerWalker = null;
        }
    }

    /**
     * Visited-map walkers go first, then the paused locked and free own walkers are made visible
     * and resumed.
     */
    public void loadOurFriendBack() {
        removeFriendsOnFriendMap();

        if (lockedFriendWalker != null) {
            lockedFriendWalker.visual.unpause();
            lockedFriendWalker.visual.setVisible(true);
        }

        for (GraphWalker w: friendWalkers.values()) {
            w.visual.unpause();
            w.visual.setVisible(true);
        }
    }

    public UserSocialInfoData getHelpingFriend() {
        return helpingFriend;
    }

    public boolean isFriendHelps() {
        return helpingFriend == null ? false : true;
    }

    /**
     * Setting helpedTime to now puts the friend in the under-24-hours state that later shows the
     * sleeping icon; the helper slot is emptied and quest progress recorded.
     */
    public void putHelpingFriendToSleep() {
        if (helpingFriend != null) {
            helpingFriend.helpedTime = MiscFuncs.getSystemTime();
            helpingFriend.helps = false;
            UserSocialInfo.social_info_save(helpingFriend);
            helpingFriend = null;
            Quest.quest_update_goal("FRIEND_DEAL", 0, 1);
            HashMap<String, Object> out = new HashMap<String, Object>();
            HashMap<String, ArrayList<Integer>> fin_quests = Quest.check_quest_fin(0, null);
            out.put("fin_quests", fin_quests);
            BaseCommand.success(out);
        }
    }

    /**
     * Clears the locked friend along with its jail room and walker.
     */
    public void destroyLockedFriend() {
        lockedFriend = null;
        removeLockedFriend();
    }

    /**
     * Detaches the walker but keeps the lockedFriendWalker reference.
     */
    private void removeLockedFriend() {
        lockedFriend = null;
        jailRoomCode = null;
        if (lockedFriendWalker != null) {
            lockedFriendWalker.detach();
        }
    }

    /**
     * helpedTime 0 makes the elapsed hours large, so the friend no longer counts as recently
     * helped; the friend must have a walker in the map chosen below or the lookup fails.
     */
    public void wakeupFriend(UserSocialInfoData friend) {
        friend.helpedTime = 0;
        friend.helps = false;

        MapGameObject mapObject = GameObjectManager.get().getMapObject();
        WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;
        Map<UserSocialInfoData, GraphWalker> walkers;
        if (LiquidStorage.isOtherPlayer()) {
            walkers = friendMapWalkers;
        } else {
            walkers = friendWalkers;
        }
        WalkerSprite sprite = walkers.get(friend).visual.mIcon;
        sprite.changeSprite(factory.getFriendIcon());

        // On our own map the change is saved and a quest drop with help_type 1 is attached to the
        // result.
        if (!LiquidStorage.isOtherPlayer()) {
            UserSocialInfo.social_info_save(friend);

            Quest.quest_update_goal("HELP_EMBOLDEN", 0, 1);

            HashMap<String, Object> out = new HashMap<String, Object>();
            HashMap<String, Integer> questParams = new HashMap<String, Integer>();
            questParams.put("help_type", 1);
            HashMap<String, Object> quest_drop = Quest.quest_drop(questParams, 1);
            out.put("quest_drop", quest_drop);
            HashMap<String, ArrayList<Integer>> fin_quests = Quest.check_quest_fin(0, null);
            out.put("fin_quests", fin_quests);
            BaseCommand.success(out);
        } else {
            // On a visited map the handler is removed so the same friend cannot be woken again,
            // and helpAction gets the clip centre, e.g. x 100 and width 40 give 120.
            friendMapWalkers.get(friend).visual.setClickHandler(null);
            Rectangle friendRect = friendMapWalkers.get(friend).visual.mClip;
            OtherUserStorage.helpAction(friendRect.getX() + friendRect.getWidth()/2, friendRect.getY() + friendRect.getHeight()/2);

            Quest.quest_update_goal("HELP_EMBOLDEN", 0, 1);

            HashMap<String, Object> out = new HashMap<String, Object>();
            HashMap<String, Integer> questParams = new HashMap<String, Integer>();
            questParams.put("help_type", 1);
            HashMap<String, Object> quest_drop = Quest.quest_drop(questParams, 1);
            out.put("quest_drop", quest_drop);
            HashMap<String, ArrayList<Integer>> fin_quests = Quest.check_quest_fin(0, null);
            out.put("fin_quests", fin_quests);
            BaseCommand.success(out);
        }
    }

    /**
     * Java binds && tighter than ||, so this reads (lockedFriend set and no longer locked) or (no
     * lockedFriend but a walker still referenced).
     */
    public void updateFriends() {
        if (lockedFriend != null && !lockedFriend.locked || lockedFriend == null
                && lockedFriendWalker != null) {
            removeLockedFriend();
        }
        // Runs after the removal so a newly locked friend can be placed straight away.
        lockFriend();

        // Existing walkers are moved onto a fresh jail-room subgraph, since the opened jail rooms
        // may have changed.
        Graph newGraph = graph
                .getRoomSubgraph(RoomDataStorage.getJailRoomCodes(true, isCellar));

        for (GraphWalker gw : friendWalkers.values()) {
            gw.updateGraph(newGraph);
        }

        // Free friends are shuffled and capped at 15 the same way as on the visited map.
        List<UserSocialInfoData> friends = FriendStorage.getFreeFriends();
        Collections.shuffle(friends);
        int limit = friends.size();
        if (limit > 15) {
            limit = 15;
        }
        friends = friends.subList(0, limit);
        // Friends already in the map keep their walkers; a friend in the shuffled list without
        // one gets a walker while fewer than limit walkers exist, and is skipped otherwise.
        int walkerCount = friendWalkers.values().size();
        for (UserSocialInfoData friend : friends) {
            try {
                if (!friendWalkers.containsKey(friend)) {
                    if (walkerCount >= limit) {
                        continue;
                    }
                    addFriendWalker(friend);
                    walkerCount++;
                }

                MapGameObject mapObject = GameObjectManager.get().getMapObject();
                WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;
                // Friends helped within the last 24 hours get the sleeping icon and trigger
                // FRIEND_HELPS.
                if (MiscFuncs.TimeUnit.HOURS.getElapsedTime(friend.helpedTime) < 24) {
                    GameEvents.dispatchEvent(GameEvents.Events.FRIEND_HELPS);
                    friendWalkers.get(friend).visual.mIcon.changeSprite(factory.getSleepingFriendIcon());
                }

                // Checked after the sleeping icon, so a helping friend ends up with the helping
                // icon; if several friends are marked, the last one in the shuffled list becomes
                // helpingFriend.
                if (friend.helps) {
                    helpingFriend = friend;
                    helpingFriendWalker = friendWalkers.get(friend);
                    friendWalkers.get(friend).visual.mIcon.changeSprite(factory.getHelpingFriendIcon());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Click handler bound to one friend; its behaviour depends on whether we are visiting another
     * player.
     */
    private class OnFriendClickListener implements WalkerVisualComponent.ClickHandler {
        private UserSocialInfoData friend;

        public OnFriendClickListener(UserSocialInfoData friend) {
            this.friend = friend;
        }

        @Override
        public void onClick(final WalkerVisualComponent walkerVisual) {
            // When visiting, the friend is woken only if OtherUserStorage allows another help.
            if (LiquidStorage.isOtherPlayer()) {
                if (OtherUserStorage.checkCanHelp())
                    wakeupFriend(friend);
            } else {
                // On our own map a dialog asks whether this friend should help; the walker stays
                // paused while it is open and is resumed by either button.
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("friend_data", friend);
                options.put("listener", new FriendFreeWindow.OnClickListener() {
                    @Override
                    public void onOkClick() {
                        MapGameObject mapObject = GameObjectManager.get().getMapObject();
                        WalkerSpriteFactory factory = mapObject.walkerSpriteFactory;
                        // The previous helper goes back to the plain icon and is saved as not
                        // helping, so at most one friend helps at a time.
                        if (helpingFriend != null) {
                            if (helpingFriendWalker != null) {
                                WalkerVisualComponent wv = helpingFriendWalker.visual;
                                if (wv != null) {
                                    WalkerSprite sprite = wv.mIcon;
                                    if (sprite != null && factory != null) {
                                        sprite.changeSprite(factory.getFriendIcon());
                                    }
                                }
                            }
                            helpingFriend.helps = false;
                            UserSocialInfo.social_info_save(helpingFriend);
                        }
                        helpingFriend = friend;
                        helpingFriendWalker = friendWalkers.get(friend);
                        friendWalkers.get(friend).visual.mIcon
                                .changeSprite(factory.getHelpingFriendIcon());
                        helpingFriend.helps = true;
                        UserSocialInfo.social_info_save(helpingFriend);
                        GameEvents.dispatchEvent(GameEvents.Events.FRIEND_HELPS);
                        walkerVisual.unpause();
                    }

                    @Override
                    public void onCancelClick() {
                        walkerVisual.unpause();
                    }
                });
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIEND_TAKE,
                        options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                walkerVisual.pause();
            }
        }
    }

    /**
     * Only UPDATE_MAP_USER_FRIENDS is handled; other events are ignored.
     */
    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (eventType == GameEvents.Events.UPDATE_MAP_USER_FRIENDS) {
            updateFriends();
        }
    }
}
