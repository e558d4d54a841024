/*
 * Defines one map object loaded from the "map_objects" storage, together with a nested storage
 * that indexes every definition and manages the controllers shown on the map. Loading runs in two
 * stages. The storage reads rows through fillData, and its postInit then calls each item's
 * postInit. That step attaches requirement needs and, unless the item is in a blocked content
 * group, registers it in the static quest, boss and completeMapArts tables. completeMapArts holds
 * the highest built level for each code. canBeBuilt, isEnabled, isActive, the lifetime timer and
 * controller creation all read it. Controllers are built through createMapArtefact and
 * factoryMapArtefact and kept in listMapArtefactController, with listMapArtefactDataId recording
 * which definitions already have one.
 */
package com.elravo.mmandroid.dataex;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;

import com.elravo.mmandroid.MapContainer;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.MapObjectsCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ContentGroupItem;
import com.elravo.mmandroid.data.ContentGroupManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.QuestsStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapArtefactItemManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.exchange.MapArtefactControllerExchange;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactConrtollerElevator;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactConrtollerMagnifier;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactConrtollerTent;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerBase;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerBossWall;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerCrypt;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerDragon;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerRoomPortal;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerUFO;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerXTree;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Rectangle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;

/**
 * One row of the map object table. It implements IGameEvent so that onGameEvent can poll isReady
 * from the second timer and announce when the bonus becomes available.
 */
public class MapArtefactData extends AbstractDatas.IntKeyStorageData implements IGameEvent {
    /**
     * fillData adds exactly two entries in a fixed order: the upgrade artikul id at index 0 and
     * its count at index 1.
     */
    public ArrayList<Integer> upgradeNeeds;
    public String clipName;
    /**
     * fillData replaces an empty code with EMPTY_CODE plus the id. Every code-keyed lookup, such
     * as the code index or completeMapArts, therefore sees a distinct key per unnamed object.
     */
    public String code = "";
    public int id;
    public int createBonusId = 0;
    public int artikulId = 0;
    public String title;
    public String description;
    /**
     * checkXtree copies this from the user record, and only for the X tree and timer jukebox
     * codes. While it stays 0, isReady reports ready.
     */
    public long lastBonusTime;
    public long bonus_interval;
    /**
     * Filled from the "bonus_interval" column by fillData. isReady compares it against the time
     * elapsed since lastBonusTime, in the same units as MiscFuncs.getSystemTime.
     */
    public int bonusTimeout;
    /**
     * A nonzero quest id puts the object into listMapArtsByQuest and the quest-id unique index.
     * Controller creation then waits until that quest's user status is QUEST_STATUS_FIN.
     */
    private int showFinQuestId;
    private String icon;
    public int expire;
    private String avatar;
    private String cAvatar;
    /**
     * Built in postInit, with one entry per requirement row whose index key is this id. isValid
     * fails if any entry is invalid.
     */
    public List<MapArtefactNeedData> needs = new ArrayList<MapArtefactNeedData>();
    /**
     * Set by postInit. When it is true, init is skipped and isAvailable returns false, so no
     * controller is created for the object.
     */
    public boolean blockContentGroup = false;
    public String cTitle;
    public String cText;
    /**
     * A room_id above 0 is what getMapArtefactWithRoom looks for. findRoomPortalById matches
     * portals by this value.
     */
    public int room_id = -1;
    public int event_id = -1;
    /**
     * A value of 0 or less means there is no level gate in isAvailable. The same rule applies in
     * the level pass, where a negative value always passes the minUserLevel <= level test.
     */
    public int minUserLevel = -1;
    /**
     * Stage of a code's build chain, starting at 0. canBeBuilt allows a stage only when the
     * recorded level for the code is one below it.
     */
    public int objectLevel = 0;
    public int upgradeCnt = 0;
    public int upgradeNeedEnergy = 0;
    public int upgradeNeedEndurance = 0;
    /**
     * Any value above 0 registers the object in the boss tables in init and excludes it from the
     * room timer started after creation.
     */
    public int bossId;
    public String bossClipName;
    public int bossLockClipMapObjectId;
    public int deletePrice;
    /**
     * A positive ttl makes doMapObjectCreateCommand start BossUtils' room timer, but only for
     * non-crypt objects without a boss.
     */
    public int ttl;
    /**
     * Compared with the LiquidStorage floor constants. FLOOR_GLOBAL objects pass every floor
     * filter and are never removed by cleanControllersByCode. FLOOR_CELLAR switches level checks
     * to the enlightenment level for every code except crypt_warlock.
     */
    public int floor_id;
	public int bonus_id;
	public int bonus_interval_reset_price;

    /**
     * Only upgradeNeeds is allocated here; all other fields keep their defaults until fillData
     * sets them. getMapArtefact returns such a bare instance, with code "", for an unknown code.
     */
    public MapArtefactData() {
        upgradeNeeds = new ArrayList<Integer>();
    }

    /**
     * The content-group check runs first, so a blocked object still collects its needs but never
     * reaches init's static registrations.
     */
    public void postInit() {
        if (ContentGroupManager.checkInGroup(ContentGroupItem.MAP_OBJECT,
                id)) {
            this.blockContentGroup = true;
        }
        // Requirement rows are looked up by this object's id. A null result means there are no
        // requirements, and needs stays empty.
        Collection<MapArtefactReqData> mapArtNeedData = MapArtefactReqData.MapArtefactReqStorage
                .get().listByIndex(this.id);

        if (mapArtNeedData != null) {
            for (MapArtefactReqData tempModel : mapArtNeedData) {
                needs.add(new MapArtefactNeedData(tempModel));
            }
        }

        if (this.blockContentGroup == false) {
            init();
        }

    }

    /**
     * Registers this definition in the shared static tables. The user map object storage must
     * already be loaded, because the built-level entry and the X tree flag come from the user
     * record found by this id.
     */
    public void init() {
        if (showFinQuestId != 0) {
            MapArtefactStorage.listMapArtsByQuest.add(this);
        }

        // mapArtWithBoss is keyed by event_id and mapArtByBoss by boss id. The event storage maps
        // this code back to event_id.
        if (bossId > 0) {
            MapArtefactStorage.mapArtWithBoss.put(event_id, this);
            MapArtefactStorage.mapArtByBoss.put(bossId, this);
            EventMessageData.EventMessageStorage.eventByBossMapObj.put(code, event_id);
            // Boss ids 7, 9, 21 and 25 are also registered under the next id (8, 10, 22, 26).
            // These are the same pairs that bossClipNameForClub lists, so either id of a pair
            // resolves to this object.
            if (bossId == 7) {
                MapArtefactStorage.mapArtByBoss.put(8, this);
            }
            if (bossId == 9) {
                MapArtefactStorage.mapArtByBoss.put(10, this);
            }
            if (bossId == 21) {
                MapArtefactStorage.mapArtByBoss.put(22, this);
            }
            if (bossId == 25) {
                MapArtefactStorage.mapArtByBoss.put(26, this);
            }
        }

        // Finds the user's built instance of this definition, if any. A null result means the user
        // has not built this exact level.
        UserMapArtefactData userMapObject = UserMapArtefactData.UserMapArtefactStorage.get()
                .itemByUniqueIndex(UserMapArtefactData.UserMapArtefactStorage.INDEX_MAP_OBJECT_ID, this.id);
        // Keeps only the highest built level per code. An existing lower entry is replaced, a
        // missing one is added, and an equal or higher one is left alone. Example: for code "ufo"
        // with user records at levels 0 and 1, the entry ends at level 1 whichever definition runs
        // init first.
        if (userMapObject != null && !code.equals("")) {
            if (MapArtefactStorage.completeMapArts.containsKey(code)
                    && MapArtefactStorage.completeMapArts.get(code).objectLevel < objectLevel) {
                MapArtefactStorage.completeMapArts.put(code,
                        new MapArtefactInfo(this.objectLevel, userMapObject.upgradeCnt,
                                userMapObject.mapObjectId, userMapObject.dtime));
            } else if (!MapArtefactStorage.completeMapArts.containsKey(code)) {
                MapArtefactStorage.completeMapArts.put(code,
                        new MapArtefactInfo(this.objectLevel, userMapObject.upgradeCnt,
                                userMapObject.mapObjectId, userMapObject.dtime));
            }
        }
        // Runs for every initialised object, including those without a user record or with an
        // empty code.
        checkXtree(userMapObject);
    }

    /**
     * Sets UserStorage.hasXtree true for an X tree that has a user record, and copies its last
     * bonus time. A timer jukebox with a record only copies the time and leaves the flag as it
     * was.
     */
    private void checkXtree(UserMapArtefactData userMapObject) {
        if (userMapObject != null) {
            if (code.equals(MapArtefactData.X_TREE_CODE)) {
                UserStorage.hasXtree = true;
                lastBonusTime = userMapObject.lastBonusTime;
                return;
            } else if (code.equals(MapArtefactData.TIMER_JUKEBOX)) {
                lastBonusTime = userMapObject.lastBonusTime;
                return;
            }
        }
        // Every other object resets the shared flag to false. The flag's final value therefore
        // depends on which object's init ran last.
        UserStorage.hasXtree = false;
    }

    /**
     * Blocked objects are never available, and on a friend's map every unblocked object is.
     * Otherwise, cellar-floor objects other than crypt_warlock compare minUserLevel with the
     * enlightenment level, and everything else compares it with the normal user level. Example: a
     * cellar "crypt_swamp" with minUserLevel 5, for a user at level 7 with enlightenment 3, gives
     * 3 < 5 and returns false.
     */
    public boolean isAvailable() {
        if (!this.blockContentGroup) {
            if (LiquidStorage.currentState == LiquidStorage.STATES.ON_FRIEND_MAP) {
                return true;
            } else {
            	if(floor_id == LiquidStorage.FLOOR_CELLAR){
            		if(code.equals("crypt_warlock")){  
                		if (minUserLevel <= 0
                                || UserStorage.getLevel() >= minUserLevel)
                            return true;
                		
                        } else { // 3 этаж - используется уровень просветления
                    		if (minUserLevel <= 0
                                    || UserStorage.getLevelManager().getEnlightLevel() >= minUserLevel)
                                return true;
                		 
                        }
            	} else { // или не 3 этаж - обычный уровень
            		if (minUserLevel <= 0
                            || UserStorage.getLevel() >= minUserLevel)
                        return true;
            	}
                
            }
        }
        return false;
    }

    /**
     * Returns false at the first invalid need and logs its artikul id and count. An empty needs
     * list is valid.
     */
    public boolean isValid() {

        for (MapArtefactNeedData need : needs) {
            if (!need.isValid()) {
                Log.e("MapArtefactNeedData|isValid",
                        "С сервера получены некорректные данные для модели MapArtefactNeedData."
                                + " MapArtefactNeedData.artikulId = "
                                + need.getArtikulId()
                                + " MapArtefactNeedData.artikulCount = "
                                + need.getArtikulCount());
                return false;
            }
        }

        return true;
    }

    /**
     * True once any level of this code appears in completeMapArts, not necessarily this
     * definition's level.
     */
    public boolean isEnabled() {
        return MapArtefactStorage.completeMapArts.containsKey(code);

    }

    /**
     * Ready when no bonus has been taken yet (lastBonusTime 0) or when at least bonusTimeout has
     * elapsed. Example: lastBonusTime 1000, bonusTimeout 3600 and current time 4000 give 3000 <
     * 3600, so not ready. The notify argument does not affect the result.
     */
    public boolean isReady(boolean notify) {
        boolean ready = true;

        if (this.lastBonusTime != 0) {
            if (MiscFuncs.getSystemTime() - this.lastBonusTime >= this.bonusTimeout) {
                ready = true;
            } else {
                ready = false;
            }
        }

        return ready;
    }

    /**
     * Substring test, so "crypt" itself and any code containing it, such as "crypt_club", count as
     * crypts. In factoryMapArtefact this check comes first.
     */
    public boolean isCrypt() {
        return code.indexOf("crypt") != -1;
    }

    /**
     * Matches the same four codes as DOUBLE_BOSSES_CODES.
     */
    public boolean isClub() {
        return code.equals(CLUB_CODE) || code.equals(HOTEL_CODE) || code.equals(HOUSE_CODE) || code.equals(SCHOOL_CODE2);
    }

    public boolean isHouse() {
        return code.equals(HOUSE_CODE);
    }

    /**
     * && binds tighter than ||. Buildable when the recorded level is exactly one below this
     * objectLevel, or when nothing is recorded and this is level 0. Example: recorded level 1
     * makes only the level-2 definition buildable.
     */
    public boolean canBeBuilt() {
        return MapArtefactStorage.completeMapArts.containsKey(code) && MapArtefactStorage.completeMapArts.get(code).objectLevel == objectLevel - 1 || !MapArtefactStorage.completeMapArts.containsKey(code) && objectLevel == 0;
    }

    public boolean isRoomPortal() {
        return ROOM_PORTALS_DATA.containsKey(this.code);
    }

    /**
     * Returns null for codes outside ROOM_PORTALS_DATA. Otherwise it returns the Point held in
     * that static table, not a new one.
     */
    public Point getModeIconOffsetPoint() {
        if (!isRoomPortal()) {
            return null;
        }
        return ROOM_PORTALS_DATA.get(this.code);
    }

    /**
     * True only for the UFO and new magnifier codes, returned as a boxed Boolean.
     */
    public Boolean isMultiStageBuildableObject() {
        return this.code.equals(UFO_CODE) ? true : this.code
                .equals(NEW_MAGNIFER_CODE) ? true : false;

    }

    /**
     * X tree and timer jukebox never show, and heart always shows. The goth magnifier is hidden if
     * any crypt exists, and shows if it has no quest or its quest is finished; an unfinished quest
     * falls through to the last check. After that, only workshop and UFO stay visible, and every
     * other code returns false.
     */
    public boolean canShowNotComplete(boolean hasAnyCrypt) {
        boolean allowShow = true;
        if (code.equals(X_TREE_CODE) || code.equals(TIMER_JUKEBOX)) {
            allowShow = false;
        } else if (!code.equals(HEART_CODE)) {
            if (code.equals(MAGNIFER_CODE)) {
                if (hasAnyCrypt)
                    return false;
                if (showFinQuestId == 0)
                    return allowShow;
                UserQuestData quest = QuestsStorage.getUserQuest(showFinQuestId);
                if (quest != null && quest.status == QuestData.QUEST_STATUS_FIN)
                    return allowShow;
            }

            if (!code.equals(WORKSHOP_CODE) && !code.equals(UFO_CODE))
                allowShow = false;
        }
        return allowShow;

    }

    /**
     * Sends the create request for this id through MapObjectsCommand and acts on the returned map
     * in the same call. Only a "result" value equal to 1 counts as success. On success, hiding and
     * the optional room timer run before the listener.
     */
    public void doMapObjectCreateCommand(OnSuccessCommandListener onSuccessArg) {

        HashMap<String, Object> result = (new MapObjectsCommand())
                .map_object_create(id);

        if (result.containsKey("result") && result.get("result").equals(1)) {
            checkForHideMapArtefact();
            // Crypts and boss objects are excluded. Other objects with a positive ttl get a room
            // timer from BossUtils.
            if (!isCrypt() && ttl > 0 && bossId == 0) {
                BossUtils.startTimerForRoom(this);
            }
            if (onSuccessArg != null) {
                onSuccessArg.onSuccessCommand(result);
            }

        }
    }

    /**
     * Only the definition whose artikulId is 5530 removes controllers sharing its code. It passes
     * no data id, so only each removed controller's own id leaves listMapArtefactDataId.
     */
    private void checkForHideMapArtefact() {
        // Артефакт 5530 при создании убирает контроллеры со своим кодом
        if (this.artikulId == 5530) {
            MapArtefactData.MapArtefactStorage
                    .cleanControllersByCode(this.code);
        }
    }

    /**
     * Expects the server reply to contain a "create_bonus" map. It turns the rewards into drop
     * animations at the object or the camera centre, shows a completion message, applies inventory
     * and level-up changes, then passes the result on with finished quests added.
     */
    public void onSuccessMapObjectCreateCommand(
            HashMap<String, Object> result
    ) {
        Entity layer;
        Point p = new Point();
        int amountGold = 0;
        int amountGems = 0;
        int amountSilver = 0;

        @SuppressWarnings("unchecked")
        HashMap<String, Object> reward = (HashMap<String, Object>) result
                .get("create_bonus");

        // Обрабатываем результат, показываем анимацию.
        if (reward.containsKey("money")) {
            @SuppressWarnings("unchecked")
            ArrayList<LevelUpCommand.MoneyData> moneys = (ArrayList<LevelUpCommand.MoneyData>) reward
                    .get("money");
            int size = moneys.size();

            // Money entries are summed by type: 1 adds to gold, 3 adds to silver, and any other
            // type adds to gems. Example: (1,10), (3,5), (2,2) give gold 10, silver 5 and gems 2.
            for (int i = 0; i < size; i++) {
                if (moneys.get(i).moneyType == 1) {
                    amountGold += moneys.get(i).amount;
                } else if (moneys.get(i).moneyType == 3) {
                    amountSilver += moneys.get(i).amount;
                } else {
                    amountGems += moneys.get(i).amount;
                }
            }
        }
        long incomeXP = 0;

        // Only the first skill_new entry's valueChange is used as the experience gain. An empty
        // list leaves it at 0.
        if (reward.containsKey("skill_new")) {

            if (((ArrayList) reward.get("skill_new")).size() != 0) {
                incomeXP = ((LevelUpCommand.SkillData) ((ArrayList) reward.get("skill_new"))
                        .get(0)).valueChange;

            }
        }

        // With both an image point and a ground rectangle for the clip, drops appear at the
        // rectangle's centre offset from the image point, on the artefact image layer. Example:
        // point (100,200) with a 60x40 rectangle gives (130,220). Otherwise they use the current
        // drop layer at the camera centre.
        PointF imagePoint = MapArtefactItemManager.pointImage.get(clipName);
        Rectangle groundRect = MapArtefactItemManager.rectGroundImage
                .get(clipName);
        if (imagePoint != null && groundRect != null) {
            layer = MapArtefactItemManager.getInstance().mlayerArtItemsImage;
            p.set((int) imagePoint.x + groundRect.width / 2, (int) imagePoint.y
                    + groundRect.height / 2);
        } else {
            layer = GameObjectManager.get().getCurrentDropLayer();
            p.set((int) MapContainer.mCamera.getCenterX(),
                    (int) MapContainer.mCamera.getCenterY());
        }

        // Each drop type is added only when its total is positive, so a reward without money or
        // experience adds no currency or XP drops.
        if (amountSilver > 0) {
            MapDropItemManager.add(layer, p, MapDropItemManager.TYPE_MONEY_SEREBRO, amountSilver, null, true);
        }
        if (amountGold > 0) {
            MapDropItemManager.add(layer, p, MapDropItemManager.TYPE_MONEY, amountGold, null, true);
        }
        if (amountGems > 0) {
            MapDropItemManager.add(layer, p, MapDropItemManager.TYPE_MONEY_REAL, amountGems, null, true);
        }
        if (incomeXP > 0) {
            MapDropItemManager.add(layer, p, MapDropItemManager.TYPE_EXP, (int) incomeXP, null, true);
        }

        // A completion avatar selects a MessageBox built from cTitle and cText that opens a
        // follow-up event window when it closes. Without one, heart and the default case use the
        // "goth.<code>.text" and "goth.<code>.tittle" language keys, and UFO shows only when both
        // cText and cTitle are non-empty.
        if (this.getFullCAvatar() != null) {
            new MessageBox.Builder(LiquidStorage.getCurrentActivity())
                    .setMessage(Lang.text(cText)).setMessageColor(
                    android.R.color.black).setTitle(Lang.text(cTitle))
                    .setImagePath(this.getFullCAvatar()).setListener(
                    new MessageBox.MessageBoxListener() {
                        @Override
                        public void onClose(int status) {
                            // The chain is one step: the event for event_id names nextWndEventId,
                            // and that event opens only if the id is nonzero and found. The close
                            // status is not used.
                            EventMessageData emData = EventMessageData.EventMessageStorage.getEvent(event_id);
                            if (emData != null) {
                                int nextEventId = emData.nextWndEventId;
                                if (nextEventId != 0) {
                                    emData = EventMessageData.EventMessageStorage.getEvent(nextEventId);
                                    if (emData != null) {
                                        EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), emData);
                                    }
                                }
                            }
                        }
                    }).show();
        } else {
            if (code.equals(MapArtefactData.HEART_CODE)) {
                MessageBox.showMessage(Lang.text("goth." + this.code + ".text"),
                        Lang.text("goth." + this.code + ".tittle"));
            } else if (code.equals(MapArtefactData.UFO_CODE)) {
                if (cText.length() != 0 && cTitle.length() != 0)
                    MessageBox.showMessage(Lang.text(cText),
                            Lang.text(cTitle), android.R.color.black);
            } else {
                MessageBox.showMessage(Lang.text("goth." + this.code + ".text"),
                        Lang.text("goth." + this.code + ".tittle"),
                        android.R.color.black);
            }
        }

        // Items in the reward go into the inventory first, so pAdded lists what was added for the
        // drop animations at the same layer and point.
        InventoryCollection invUpdate = new InventoryCollection(reward);
        invUpdate.addToInventory(true);

        MapDropItemManager.addInvAdded(invUpdate.pAdded, layer, p, true, false);

        if (reward.containsKey("levelup")) {
            UserStorage.checkLevelUp((LevelUpCommand.LevelUpData) reward.get("levelup"));
        }

        // Finished quests are checked after the inventory change and attached under "fin_quests".
        // map_object_id is removed before BaseCommand.success receives the result.
        result.put("fin_quests", Quest.check_quest_fin(0, null));
        result.remove("map_object_id");
        BaseCommand.success(result);
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
    }

    /**
     * One-shot readiness check: once isReady is true, this object stops listening to the second
     * timer and dispatches ENABLE_MAP_ART_BONUS a single time.
     */
    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (isReady(false)) {
            GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
            GameEvents.dispatchEvent(GameEvents.Events.ENABLE_MAP_ART_BONUS);
        }
    }

    /**
     * Singleton storage of all definitions. The constructor stores itself in _instance, so get()
     * returns the most recently constructed storage, or null before one exists.
     */
    public static class MapArtefactStorage extends
            AbstractIntKeyStorage<MapArtefactData> implements IGameEvent {
        /**
         * Wrapper used for every add and remove on UPDATE_SECOND_TIMER. Registration and removal
         * must use this same instance for the listener to be found again.
         */
        private IGameEvent timerEvent = new IGameEvent() {

            @Override
            public void onGameEvent(GameEvents.Events eventType) {
                onTimerTick();
            }
        };

        /**
         * Static guard so the tick listener is added once. addMapArtefactToMap sets it when a
         * timed entry appears, and onTimerTick clears it when none remain.
         */
        private static boolean startTimer = false;

        /**
         * Static list of codes, filled once when the class loads.
         */
        public static List<String> activeCodes = new ArrayList<String>();
        /**
         * Boss id to clip name, with ids in the same pairs (7/8, 9/10, 21/22, 25/26) that init
         * registers in mapArtByBoss. updateMapArtefactControllersLikeAClub looks up the current
         * boss here to set a club clip.
         */
        public static SparseArray<String> bossClipNameForClub;

        static {
            activeCodes.add(MapArtefactData.UFO_CODE);
            activeCodes.add("bottle");
            activeCodes.add(MapArtefactData.NEW_MAGNIFER_CODE);
            activeCodes.add(MapArtefactData.BUNKER);
            activeCodes.add("crypt_vamp");
            activeCodes.add("crypt_homunkul");
            activeCodes.add("crypt_palace");
            activeCodes.add("crypt_aztec");
            activeCodes.add(MapArtefactData.CLUB_CODE);
            activeCodes.add(HOTEL_CODE);
            activeCodes.add(MapArtefactData.CRYPT_CODE);
            activeCodes.add("island");
            activeCodes.add(X_TREE_CODE);
            activeCodes.add("chest");
            activeCodes.add("crypt_warlock");
            activeCodes.add("crypt_lair");
            activeCodes.add("tent");
            activeCodes.add("crypt_swamp");
            activeCodes.add("crypt_pumpkin");
            activeCodes.add("crypt_piratship");
            activeCodes.add("treasure");
            activeCodes.add("crypt_ny13");
            activeCodes.add(MapArtefactData.SCHOOL_CODE);
            activeCodes.add("wall_boss");
            activeCodes.add("crypt_besedka");
            activeCodes.add("crypt_egypt");
            activeCodes.add("dark_library");
            activeCodes.add(HOUSE_CODE);
            activeCodes.add("nokiabeach");
            activeCodes.add("crypt_besedonka");
            activeCodes.add("mirrorgarden");
            activeCodes.add(SCHOOL_CODE2);
            activeCodes.add("gentleman");
            activeCodes.add("crypt_spring");
            activeCodes.add("dragon_treas");
            activeCodes.add("exchange");
            activeCodes.add(GENIE);
            activeCodes.add(MAZE);
            activeCodes.add("crypt_alchemist");
            activeCodes.add("crypt_cafe");
            activeCodes.add("pumpkincastle");
            activeCodes.add("restaurant");
            activeCodes.add("crypt_santa");
            activeCodes.add("crypt_valentine");
            activeCodes.add("jukebox");
            activeCodes.add("timer_jukebox");

            bossClipNameForClub = new SparseArray<String>();
            bossClipNameForClub.put(7, "_strip_bar_3_");
            bossClipNameForClub.put(8, "_strip_bar_4_");
            bossClipNameForClub.put(9, "_hotel_3_");
            bossClipNameForClub.put(10, "_hotel_4_");
            bossClipNameForClub.put(21, "_candyhouse_3_");
            bossClipNameForClub.put(22, "_candyhouse_4_");
            bossClipNameForClub.put(25, "_schoolhunters_3_");
            bossClipNameForClub.put(26, "_schoolhunters_4_");
        }

        public static final String DB_STORAGE_ID = "map_objects";
        private static MapArtefactStorage _instance = null;
        /**
         * Keyed by the definition's event_id, not by boss id.
         */
        public static HashMap<Integer, MapArtefactData> mapArtWithBoss = new HashMap<Integer, MapArtefactData>();
        public static HashMap<Integer, MapArtefactData> mapArtByBoss = new HashMap<Integer, MapArtefactData>();
        public static ArrayList<MapArtefactData> listMapArtsByQuest = new ArrayList<MapArtefactData>();
        /**
         * Code to built state: highest level, upgrade count, map object id and expiry time (dtime,
         * 0 when not timed). Filled by init and addMapArtefactToMap, lowered by
         * removeMapArtefactFromMap, and scanned by onTimerTick.
         */
        public static HashMap<String, MapArtefactInfo> completeMapArts = new HashMap<String, MapArtefactInfo>();
        /**
         * Controllers on the current map. createMapArtefact appends to it, and the clean and clear
         * methods release and remove entries.
         */
        public static ArrayList<MapArtefactControllerBase> listMapArtefactController = new ArrayList<MapArtefactControllerBase>();
        /**
         * Controllers for another user's map, kept apart so clearing them leaves the player's own
         * controllers untouched.
         */
        public static ArrayList<MapArtefactControllerBase> listMapArtefactControllerOtherMap = new ArrayList<MapArtefactControllerBase>();
        /**
         * Definition ids that have a controller. createMapArtefact uses it to skip already created
         * definitions with a nonzero level. Entries are removed by value in cleanControllersByCode
         * and all at once in updateAllMapArtefactControllers.
         */
        public static ArrayList<Integer> listMapArtefactDataId = new ArrayList<Integer>();

        /**
         * Guards against re-entry while updateAllMapArtefactControllersOnStart runs. The second
         * flag collapses repeated scheduling of the level pass into one pending timer.
         */
        private static boolean updateAllMapArtefactControllersOnStart = false;
        private static boolean updateAllMapArtefactControllersByLevelTaskAdded = false;

        public static MapArtefactStorage get() {
            return MapArtefactStorage._instance;
        }

        /**
         * Positions in the indexes array built by the constructor. Reordering that array changes
         * what these constants select.
         */
        public static final int INDEX_LIST_MAP_OBJECT_CODE = 0;
        public static final int INDEX_MAP_OBJECT_QUEST_ID = 1;
        public static final int INDEX_MAP_OBJECT_BOSS_ID = 2;

        public MapArtefactStorage() {
            super(DB_STORAGE_ID);

            MapArtefactStorage._instance = this;
            // Index order: code (many definitions per code), quest id (unique) and boss id
            // (unique).
            indexes = new AbstractIndexes.IAbstractIndex[]{
                    //INDEX_LIST_MAP_OBJECT_CODE
                    new AbstractIndexes.HashedStringIndex<MapArtefactData>() {
                        @Override
                        public String getIndexKey(MapArtefactData object) {
                            return object.code;
                        }
                    },
                    //INDEX_MAP_OBJECT_QUEST_ID
                    new AbstractIndexes.HashedUniqueIntIndex<MapArtefactData>() {
                        @Override
                        public Integer getIndexKey(MapArtefactData object) {
                            return object.showFinQuestId;
                        }
                    },
                    //INDEX_MAP_OBJECT_BOSS_ID
                    new AbstractIndexes.HashedUniqueIntIndex<MapArtefactData>() {
                        @Override
                        public Integer getIndexKey(MapArtefactData object) {
                            return object.bossId;
                        }
                    }

            };
        }

        /**
         * Maps one row onto a new definition. The "bonus_interval" column goes to bonusTimeout,
         * and the upgrade artikul id and count are appended to upgradeNeeds in that order.
         */
        @Override
        protected MapArtefactData fillData(NodeCursor cursor) throws Exception {
            MapArtefactData obj = new MapArtefactData();
            obj.id = cursor.getInt("id");
            obj.createBonusId = cursor.getInt("create_bonus_id");
            obj.artikulId = cursor.getInt("artikul_id");
            obj.code = cursor.getString("code");
            // An empty code becomes EMPTY_CODE plus the id; for example, id 17 becomes
            // "EMPTY_CODE_17".
            if (obj.code.equals("") || obj.code.length() == 0) {
                obj.code = EMPTY_CODE + obj.id;
            }
            obj.title = cursor.getString("title");
            obj.description = cursor.getString("description");
            obj.bonusTimeout = cursor.getInt("bonus_interval");
            obj.showFinQuestId = cursor.getInt("show_fin_quest_id");
            obj.icon = cursor.getString("icon");
            obj.expire = cursor.getInt("expire");
            obj.avatar = cursor.getString("avatar");
            obj.cAvatar = cursor.getString("c_avatar");
            obj.cText = cursor.getString("c_text");
            obj.cTitle = cursor.getString("c_title");
            obj.room_id = cursor.getInt("room_id");
            obj.event_id = cursor.getInt("event_id");
            obj.minUserLevel = cursor.getInt("level");
            obj.clipName = cursor.getString("clip_name");
            obj.objectLevel = cursor.getInt("object_level");
            obj.upgradeCnt = cursor.getInt("upgrade_cnt");
            obj.upgradeNeedEnergy = cursor.getInt("upgrade_need_energy");
            obj.upgradeNeedEndurance = cursor.getInt("upgrade_need_endurance");
            obj.upgradeNeeds.add(cursor.getInt("upgrade_need_artikul_id"));
            obj.upgradeNeeds.add(cursor.getInt("upgrade_need_artikul_cnt"));
            obj.bossId = cursor.getInt("tboss_id");
            obj.bossClipName = cursor.getString("tboss_clip_name");
            obj.bossLockClipMapObjectId = cursor.getInt("tboss_lock_map_object_id");
            obj.deletePrice = cursor.getInt("delete_price");
            obj.ttl = cursor.getInt("ttl");
            obj.floor_id = cursor.getInt("floor_id");
            obj.bonus_id = cursor.getInt("bonus_id");
            obj.bonus_interval_reset_price = cursor.getInt("bonus_interval_reset_price");

            // If the lifetime timer is already running, the tick listener is registered again for
            // this row.
            if (MapArtefactStorage.startTimer) {
                GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this.timerEvent);
            }
            return obj;
        }

        public MapArtefactData getMapArtefactByBossId(int bossId) {

            return itemByUniqueIndex(MapArtefactData.MapArtefactStorage.INDEX_MAP_OBJECT_BOSS_ID, bossId);
        }

        /**
         * Runs after all rows are read, so each item's postInit can query other storages and the
         * static tables fill in one pass.
         */
        @Override
        protected void postInit() {
            for (MapArtefactData mad : all()) {
                mad.postInit();
            }
        }

        /**
         * Scans built entries with a nonzero dtime. When an entry's remaining time reaches 0 or
         * below, it fetches the definition at mapObjectId - 1, lowers its recorded level and
         * rebuilds all controllers. If no timed entry is left, the tick listener is removed and
         * startTimer cleared.
         */
        private void onTimerTick() {
            boolean activeMapObjectRemains = false;
            for (MapArtefactInfo mapObject : completeMapArts.values()) {
                if (mapObject.dtime != 0) {
                    activeMapObjectRemains = true;
                    final long currentTime = MiscFuncs.getSystemTime();

                    Log.v("MapObjectStorage|onTimerTick", "MapObject lifetime: " + (mapObject.dtime - currentTime));

                    // Example: with dtime 5000 and current time 5000 the difference is 0, so the
                    // object expires on this tick.
                    if (mapObject.dtime - currentTime <= 0) {
                        final MapArtefactData createdMapArtefact = MapArtefactData.MapArtefactStorage.get().getData(mapObject.mapObjectId - 1);
                        removeMapArtefactFromMap(createdMapArtefact.id, createdMapArtefact.code, createdMapArtefact.objectLevel, 0);
                        updateAllMapArtefactControllers();
                        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
                        if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
                        }
                    }
                }
            }
            if (!activeMapObjectRemains) {
                MapArtefactStorage.startTimer = false;
                GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this.timerEvent);
            }
        }

        // Артаут
        public void removeMapArtefactFromMap(int map_id, String code, int level, int upgradeCnt) {
            // Lowers the recorded level only when the given level is below it. The replacement
            // entry has upgrade count 0 and dtime 0, which also stops it counting in onTimerTick.
            // Example: recorded 2, removal at level 1 records 1; a missing code is ignored.
            if (MapArtefactStorage.completeMapArts.containsKey(code) && level < MapArtefactStorage.completeMapArts.get(code).objectLevel) {
                MapArtefactStorage.completeMapArts.put(code, new MapArtefactInfo(level, 0, map_id, 0));
            }
        }

        //Артин
        public void addMapArtefactToMap(int map_id, String code, int level, int upgradeCnt, int dtime) {
            // A higher level replaces the entry with upgrade count 0. An equal or lower level only
            // raises upgradeCnt when the new value is larger. A new code is inserted with upgrade
            // count 0. Example: entry level 1 with 2 upgrades and a call with level 1 and 3
            // upgrades gives 3 upgrades.
            if (MapArtefactStorage.completeMapArts.containsKey(code)) {
                if (level > MapArtefactStorage.completeMapArts.get(code).objectLevel) {
                    MapArtefactStorage.completeMapArts.put(code, new MapArtefactInfo(level, 0, map_id, dtime));
                } else {
                    if (upgradeCnt > MapArtefactStorage.completeMapArts.get(code).upgradeCnt) {
                        MapArtefactStorage.completeMapArts.get(code).upgradeCnt = upgradeCnt;
                    }
                }
            } else {
                MapArtefactStorage.completeMapArts.put(code, new MapArtefactInfo(level, 0, map_id, dtime));
            }
            // A timed object starts the per-second tick, registering the listener only if
            // startTimer is still false.
            if (dtime != 0) {
                if (!startTimer) {
                    GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this.timerEvent);
                    startTimer = true;
                }
            }
        }

        // GET mapArtefactNextToBuild
        public static MapArtefactData getMapArtefactNextToBuild(String code) {
            // Returns the first definition of the code that canBeBuilt accepts, in the order the
            // code index yields them, or null if none qualifies.
            Collection<MapArtefactData> mapObjects = get().listByIndex(INDEX_LIST_MAP_OBJECT_CODE, code
            );

            for (MapArtefactData data : mapObjects) {
                if (data.canBeBuilt()) {
                    return data;
                }
            }

            return null;
        }

        // GET mapArtefactWithRoom
        public static MapArtefactData getMapArtefactWithRoom(String code) {
            // First definition of the code with a room, or null.
            Collection<MapArtefactData> mapObjects = get().listByIndex(INDEX_LIST_MAP_OBJECT_CODE, code
            );

            for (MapArtefactData data : mapObjects) {
                if (data.room_id > 0) {
                    return data;
                }
            }

            return null;
        }

        /**
         * A level of -1 asks for the highest objectLevel of the code; any other level needs an
         * exact match. An existing code with no match returns null, while an unknown code (null
         * collection) returns a new empty instance.
         */
        public static MapArtefactData getMapArtefact(String code, int level) {
            Collection<MapArtefactData> mapObjects = get().listByIndex(INDEX_LIST_MAP_OBJECT_CODE,
                    code);
            MapArtefactData maxLevelArtData = null;

            if (mapObjects != null) {

                for (MapArtefactData data : mapObjects) {
                    if (level == -1) {
                        if (maxLevelArtData == null || maxLevelArtData.objectLevel < data.objectLevel) {
                            maxLevelArtData = data;
                        }
                    } else {
                        if (data.objectLevel == level) {
                            return data;
                        }
                    }
                }
                return maxLevelArtData;
            }
            return new MapArtefactData();
        }

        /**
         * Returns 0 both for an unbuilt code and for one built at level 0.
         */
        public static int getLevelArtefactMap(String code) {
            if (MapArtefactStorage.completeMapArts.containsKey(code)) {
                return MapArtefactStorage.completeMapArts.get(code).objectLevel;
            } else {
                return 0;
            }
        }

        /**
         * Reacts only to UPDATE_SECOND_TIMER. The registrations in this class use timerEvent
         * rather than this storage.
         */
        @Override
        public void onGameEvent(GameEvents.Events eventType) {
            if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
                onTimerTick();
            }
        }

        /**
         * Releases and drops every current controller, clears the id list, then offers every
         * definition to createMapArtefact. Availability here rests on factoryMapArtefact's
         * isAvailable check, not on the quest and level rules of the other passes.
         */
        @Deprecated
        public static void updateAllMapArtefactControllers() {
            for (MapArtefactControllerBase mapArt : listMapArtefactController) {
                mapArt.release();
            }
            listMapArtefactController.clear();
            listMapArtefactController = null;
            listMapArtefactController = new ArrayList<MapArtefactControllerBase>();
            listMapArtefactDataId.clear();

            for (MapArtefactData mapArt : MapArtefactData.MapArtefactStorage.get().all()) {
                createMapArtefact(mapArt);
            }
        }

        /**
         * A nonzero-level definition that already has a controller is skipped, but level-0
         * definitions are rebuilt every time. Controllers with the same code are cleaned first, so
         * a new level replaces the old one, and only a non-null controller is recorded with its
         * id.
         */
        private static void createMapArtefact(MapArtefactData mapArtData) {
            if (mapArtData.objectLevel != 0 && listMapArtefactDataId.contains(mapArtData.id))
                return;

            MapArtefactStorage.cleanControllersByCode(mapArtData);
            MapArtefactControllerBase newArtMapCtrl = MapArtefactStorage.factoryMapArtefact(mapArtData);

            if (newArtMapCtrl != null) {
                listMapArtefactController.add(newArtMapCtrl);
                listMapArtefactDataId.add(mapArtData.id);
            }
        }

        // Посредник. Добавляет задачи на обновление контроллеров артефактов
        public static void updateAllMapArtefactControllersOnStart() {
            // The flag is set at the start and cleared at the end, so only a nested call during
            // this body returns early. Definitions with finished quests get controllers now, the
            // level pass is scheduled, and club clips are refreshed.
            if (updateAllMapArtefactControllersOnStart)
                return;

            updateAllMapArtefactControllersOnStart = true;

            //Обновить фин квесты
            for (MapArtefactData mapArtData : MapArtefactStorage.listMapArtsByQuest) {
                //Коллекция фин квестов
                UserQuestData userQuestData = UserQuestData.UserQuestDataStorage
                        .getInstance().itemByUniqueIndex(
                                mapArtData.showFinQuestId);
                if (userQuestData != null && userQuestData.status == QuestData.QUEST_STATUS_FIN) {
                    createMapArtefact(mapArtData);
                }
            }

            //обновить артефакты зависимые от левела юзера
            addTaskUpdateAllMapArtefactControllersByLevel();

            //обновить это же для клуба
            updateMapArtefactControllersLikeAClub();
            updateAllMapArtefactControllersOnStart = false;
        }

        // Обновляем артефакты типа клуб.
        public static void updateMapArtefactControllersLikeAClub() {
            // For each club-like code that has a controller, BossUtils.getDance gives the current
            // boss id. A nonzero id sets the clip from bossClipNameForClub; an id missing from
            // that table yields null from SparseArray.get.
            for (String code : DOUBLE_BOSSES_CODES) {
                MapArtefactControllerBase control = getControllerByCode(code);
                if (control != null) {
                    int tbossId = BossUtils.getDance(code, 0);
                    if (tbossId != 0) {
                        control.setClip(bossClipNameForClub.get(tbossId));
                    }
                }
            }
        }

        //callback  FinQuest
        public static void updateAllMapArtefactControllersByQuest(int questId) {
            // Looks up the single definition tied to the finished quest through the unique quest
            // index, and creates its controller if one exists.
            MapArtefactData mapArtData = MapArtefactData.MapArtefactStorage.get().itemByUniqueIndex(MapArtefactData.MapArtefactStorage.INDEX_MAP_OBJECT_QUEST_ID, questId);
            if (mapArtData != null) {
                createMapArtefact(mapArtData);
            }
        }

        // Добавляет задачу на обновление контроллеров зависимых от левела юзера с задержкой
        public static void addTaskUpdateAllMapArtefactControllersByLevel() {
            // Schedules the level pass once, 3 seconds later, through an AndEngine TimerHandler
            // that unregisters itself when it fires. Calls made before it fires return early,
            // because the flag is cleared only when the pass starts.
            if (updateAllMapArtefactControllersByLevelTaskAdded)
                return;

            updateAllMapArtefactControllersByLevelTaskAdded = true;
            LiquidStorage.getActivity().getEngine().registerUpdateHandler(new TimerHandler(3, new ITimerCallback() {
                @Override
                public void onTimePassed(final TimerHandler pTimerHandler) {
                    LiquidStorage.getActivity().getEngine().unregisterUpdateHandler(pTimerHandler);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateAllMapArtefactControllersByLevel();
                        }
                    }).run();
                }
            }));
        }

        // Обновляет контроллеры зависимые от левела юзера
        public static void updateAllMapArtefactControllersByLevel() {
            Log.d("updateAllMapArtefactControllersByLevel", "start listMapArtefactController.size=" + listMapArtefactController.size());
            updateAllMapArtefactControllersByLevelTaskAdded = false;
            // Inside a room nothing is created. GameObjectManager is told to update map artefacts
            // later instead.
            if (LiquidStorage.isOnRoom() || LiquidStorage.isOnRoomFromCellar()) {
                GameObjectManager.get().needUpdateMapArtefacts = true;
                return;
            }

            MapArtefactInfo info;
            int level = UserStorage.getLevel();
            // A definition is considered if it is global or matches the floor of the current map:
            // cellar, outdoor, or otherwise the first floor.
            for (MapArtefactData data : MapArtefactData.MapArtefactStorage.get().all()) {
                // artData.floor_id - уровень на котором будет создаваться артефакт
                if (data.floor_id == LiquidStorage.FLOOR_GLOBAL || (LiquidStorage.isOnCellarMap() ? data.floor_id == LiquidStorage.FLOOR_CELLAR : (LiquidStorage.isOnOutdoorMap() ? data.floor_id == LiquidStorage.FLOOR_OUTDOOR : data.floor_id == LiquidStorage.FLOOR_FIRST))) {
                    // Crypts compare minUserLevel with the enlightenment level on the cellar floor
                    // (except crypt_warlock) and with the user level elsewhere. A crypt is created
                    // at level 0 when nothing is recorded, no quest is linked and the level is
                    // met, or when the recorded level equals this definition's level. Example:
                    // recorded level 2 creates only the level-2 definition.
                    if (data.isCrypt()) {
                        info = completeMapArts.get(data.code);

                        if (data.floor_id == LiquidStorage.FLOOR_CELLAR && !data.code.equals("crypt_warlock")) {
                            level = UserStorage.getLevelManager()
                                    .getEnlightLevel();
                        } else {
                            level = UserStorage.getLevel();
                        }

                        if (info == null && data.objectLevel == 0
                                && data.showFinQuestId == 0
                                && data.minUserLevel <= level) {
                            createMapArtefact(data);
                        } else if (info != null && info.objectLevel == data.objectLevel) {
                            createMapArtefact(data);
                        }
                    } else {
                        // Non-crypts are created at level 0 when no quest is linked and the level
                        // is met, or at any level once their linked quest is finished.
                        level = UserStorage.getLevel();
                        // если уровень артефакта 0 и не привязан к квесту
                        if (data.objectLevel == 0
                                && data.showFinQuestId == 0
                                && data.minUserLevel <= level) {
                            createMapArtefact(data);
                        }
                        // Привязан к завершенному квесту
                        if (data.showFinQuestId > 0) {
                            UserQuestData userQuest = UserQuestData.UserQuestDataStorage
                                    .getInstance().itemByUniqueIndex(
                                            data.showFinQuestId);
                            if (userQuest != null && userQuest.status == QuestData.QUEST_STATUS_FIN) {
                                createMapArtefact(data);
                            }
                        }
                    }
                }
            }
            Log.d("updateAllMapArtefactControllersByLevel", "start listMapArtefactController.size=" + listMapArtefactController.size());
        }

        //callback onCreate
        public static void updateAllMapArtefactControllersOnCreate(
                final MapArtefactData createdMapArt) {
            // A null definition, meaning creation failed after the command, is only logged.
            if (createdMapArt == null) {
                Log.d("map_object", "failed create after command");
            } else {
                createMapArtefact(createdMapArt);
            }
        }

        // обновление контроллеров на других картах
        public static void updateAllMapArtefactControllersOnOtherMap() {
            // Builds controllers for the visited user's objects. factoryMapArtefact can return
            // null and such nulls are added too, which is why the clear method checks each entry.
            MapArtefactControllerBase newArtMapCtrl;
            for (MapArtefactData mapArt : OtherUserStorage.mapObjects) {
                newArtMapCtrl = MapArtefactStorage.factoryMapArtefact(mapArt);
                listMapArtefactControllerOtherMap.add(newArtMapCtrl);
            }
        }

        // убираем все артефакты с другой карты
        public static void clearAllMapArtefactOnOtherMap() {
            // Releases non-null controllers, then empties the list. An exception during release is
            // printed and, if it occurs, the list is not cleared.
            try {
                for (MapArtefactControllerBase control : listMapArtefactControllerOtherMap) {
                    if (control != null) {
                        control.release();
                    }
                }
                listMapArtefactControllerOtherMap.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // показать или скрыть все артефакты
        public static void showAllMapArtefactControllers(boolean show) {
            // Passes the flag to every controller on the current map.
            for (MapArtefactControllerBase mapArt : listMapArtefactController) {
                mapArt.show(show);
            }
        }

        // Убирает артефакт
        public synchronized static void cleanControllersByCode(String code, int mapArtDataId) {
            // Synchronized on the class. Removes, through the iterator, each controller whose
            // finder accepts the code, unless its definition is on FLOOR_GLOBAL. It removes the
            // controller's own data id from the id list, plus the given id when it is above 0.
            MapArtefactControllerBase baseControl;
            Iterator<MapArtefactControllerBase> it = listMapArtefactController.iterator();
            while (it.hasNext()) {
                baseControl = it.next();
                if (baseControl != null) {
                    if (baseControl.finder(code)) {

                        if (baseControl.getMapArtefactData().floor_id != LiquidStorage.FLOOR_GLOBAL) {
                            Log.d("MapArtefactData|cleanControllersByCode", "code=" + code);
                            baseControl.release();
                            // The Integer cast selects ArrayList.remove(Object), removing by value
                            // rather than by index.
                            MapArtefactData.MapArtefactStorage.listMapArtefactDataId.remove((Integer) baseControl.getMapArtefactDataId());
                            if (mapArtDataId > 0)
                                MapArtefactData.MapArtefactStorage.listMapArtefactDataId.remove((Integer) mapArtDataId);
                            it.remove();
                        }
                    }
                }
            }
        }

        /**
         * Passes 0 as the data id, so only the removed controllers' own ids leave the id list.
         */
        public static void cleanControllersByCode(String code) {
            cleanControllersByCode(code, 0);
        }

        /**
         * Passes the definition's id as well, so that id leaves the id list even when no
         * controller was matched.
         */
        public static void cleanControllersByCode(MapArtefactData mapArtefactData) {
            cleanControllersByCode(mapArtefactData.code, mapArtefactData.id);
        }

        // убираем заблокированные артефакты
        public static void cleanControllersByContentGroup() {
            // Releases and removes every controller whose finderBlocked check is true.
            // listMapArtefactDataId is left unchanged here.
            MapArtefactControllerBase baseControl;

            Iterator<MapArtefactControllerBase> it = listMapArtefactController.iterator();
            while (it.hasNext()) {
                baseControl = it.next();
                if (baseControl != null) {
                    if (baseControl.finderBlocked()) {
                        baseControl.release();
                        it.remove();
                    }
                }
            }
        }

        // Получение конкретного контроллера
        public static MapArtefactControllerBase getControllerByCode(String code, int level) {
            // Returns the first controller whose finder accepts both code and level, or null.
            MapArtefactControllerBase baseControl;
            for (MapArtefactControllerBase b : listMapArtefactController) {
                baseControl = b;
                if (baseControl != null) {
                    if (baseControl.finder(code, level)) {
                        return baseControl;
                    }
                }
            }
            return null;
        }

        /**
         * Code-only match, returning the first controller in list order.
         */
        public static MapArtefactControllerBase getControllerByCode(String code) {
            MapArtefactControllerBase baseControl;
            for (MapArtefactControllerBase b : listMapArtefactController) {
                baseControl = b;
                if (baseControl != null) {
                    if (baseControl.finder(code)) {
                        return baseControl;
                    }
                }
            }
            return null;
        }

        // убираем все артефакты с текущей карты
        public static void clearAllMapArtefactFromMap() {
            // Releases and removes every controller but leaves listMapArtefactDataId as it is.
            // createMapArtefact still skips nonzero-level ids recorded there until they are
            // cleared elsewhere.
            for (MapArtefactControllerBase mapArt : listMapArtefactController) {
                mapArt.release();
            }
            listMapArtefactController.clear();
        }

        // обновляем клипы режимов у порталов
        public static void updateAllMapArtefactModeClips() {
            // Only room portal controllers refresh their mode clip; others are skipped.
            for (MapArtefactControllerBase controller : listMapArtefactController) {
                if (controller instanceof MapArtefactControllerRoomPortal) {
                    MapArtefactControllerRoomPortal roomPortal = (MapArtefactControllerRoomPortal) controller;
                    roomPortal.updateModeClip();
                }
            }
        }

        // Обновляем данные артефакта
        public static void updateAllArtefactRoomData() {
            // Only room portal controllers reload their room data.
            for (MapArtefactControllerBase controller : listMapArtefactController) {
                if (controller instanceof MapArtefactControllerRoomPortal) {
                    MapArtefactControllerRoomPortal roomPortal = (MapArtefactControllerRoomPortal) controller;
                    roomPortal.updateRoomData();
                }
            }
        }

        // Нахождение портала
        public static MapArtefactControllerRoomPortal findRoomPortalById(int roomId) {
            // Returns the first portal whose definition has this room_id, skipping non-portals and
            // portals without data. Returns null if none matches.
            for (MapArtefactControllerBase controller : listMapArtefactController) {
                if (!(controller instanceof MapArtefactControllerRoomPortal)) {
                    continue;
                }
                MapArtefactControllerRoomPortal portal = (MapArtefactControllerRoomPortal) controller;
                if (portal == null || portal.getMapArtefactData() == null) {
                    continue;
                }
                if (portal.getMapArtefactData().room_id == roomId) {
                    return portal;
                }
            }
            return null;
        }

        // Выбор типа артефакта и его создание
        private static MapArtefactControllerBase factoryMapArtefact(
                MapArtefactData mapArt) {
            // Unavailable definitions and codes not matched below yield null. Order matters: any
            // code containing "crypt" becomes a crypt controller even if it is in
            // ROOM_PORTALS_DATA, and UFO is excluded from the portal branch so it reaches its own
            // controller. An exception from a constructor is printed and null is returned.
            try {
                if (mapArt.isAvailable()) {
                    if (mapArt.isCrypt()) {
                        return new MapArtefactControllerCrypt(mapArt);
                    } else if (mapArt.isRoomPortal() && !mapArt.code.equals(UFO_CODE)) {
                        return new MapArtefactControllerRoomPortal(mapArt);
                    } else if (mapArt.code.equals(X_TREE_CODE) || mapArt.code.equals(TIMER_JUKEBOX)) {
                        return new MapArtefactControllerXTree(mapArt);
                    } else if (mapArt.code.equals(ELEVATOR_CODE)) {
                        return new MapArtefactConrtollerElevator(mapArt);
                    } else if (mapArt.code.equals(NEW_MAGNIFER_CODE)) {
                        return new MapArtefactConrtollerMagnifier(mapArt);
                    } else if (mapArt.code.equals(UFO_CODE)) {
                        return new MapArtefactControllerUFO(mapArt);
                    } else if (mapArt.code.equals(TENT_CODE)) {
                        return new MapArtefactConrtollerTent(mapArt);
                    } else if (mapArt.code.equals(WALL_CODE)) {
                        return new MapArtefactControllerBossWall(mapArt);
                    } else if (mapArt.code.equals(DRAGON_CODE)) {
                        return new MapArtefactControllerDragon(mapArt);
                    } else if (mapArt.code.equals(EXCHANGE_CODE)) {
                        return new MapArtefactControllerExchange(mapArt);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Active when expire lies in the future and no level of the code is recorded. The egg code
     * also needs its event code to be active, unless the user is an admin.
     */
    public boolean isActive() {
        boolean active = this.expire > MiscFuncs.getSystemTime() && !this.isEnabled();

        if (active && this.code.equals(EGG_CODE)
                && !EventMessageData.EventMessageStorage.checkEventCode(EGG_CODE) && !UserStorage.isAdmin()) {
            return false;
        }

        return active;
    }

    /**
     * Called with the server result after a successful create. doMapObjectCreateCommand ignores
     * the returned boolean.
     */
    public interface OnSuccessCommandListener {
        boolean onSuccessCommand(HashMap<String, Object> result);
    }

    /**
     * Null or empty names give null, so callers can test for a missing image before using the
     * path.
     */
    public String getFullIconName() {
        if (this.icon == null || this.icon.equals("")) {
            return null;
        }

        return "gfx/images/data/map_objects/" + this.icon;
    }

    public String getFullAvatar() {
        if (this.avatar == null || this.avatar.equals("")) {
            return null;
        }

        return "gfx/images/data/avatars/" + this.avatar;
    }

    public String getFullCAvatar() {
        if (this.cAvatar == null || this.cAvatar.equals("")) {
            return null;
        }

        return "gfx/images/data/avatars/" + this.cAvatar;
    }

    /**
     * The club-like codes whose controllers get boss clips in
     * updateMapArtefactControllersLikeAClub. It is the same set that isClub accepts.
     */
    public static final String[] DOUBLE_BOSSES_CODES = new String[]{
            MapArtefactData.CLUB_CODE,
            MapArtefactData.HOTEL_CODE,
            MapArtefactData.HOUSE_CODE,
            MapArtefactData.SCHOOL_CODE2
    };

    /**
     * Code to mode icon offset. Membership alone makes a definition a room portal in isRoomPortal,
     * and the point is what getModeIconOffsetPoint returns.
     */
    public static final HashMap<String, Point> ROOM_PORTALS_DATA = new HashMap<String, Point>();

    static {
        ROOM_PORTALS_DATA.put("ufo",              	 new Point(130,	45));
        ROOM_PORTALS_DATA.put("bottle",              new Point(-15,	15));
        ROOM_PORTALS_DATA.put("island",              new Point(130,	55));
        ROOM_PORTALS_DATA.put("crypt_bunker",        new Point( 10,	40));
        ROOM_PORTALS_DATA.put("crypt_vamp",          new Point( 10,	50));
        ROOM_PORTALS_DATA.put("crypt_homunkul",      new Point( 10,	50));
        ROOM_PORTALS_DATA.put("crypt_palace",        new Point( 10,	50));
        ROOM_PORTALS_DATA.put("crypt_aztec",         new Point( 10,	10));
        ROOM_PORTALS_DATA.put("crypt_club",          new Point(170,	50));
        ROOM_PORTALS_DATA.put("chest",               new Point(-30,	10));
        ROOM_PORTALS_DATA.put("treasure",            new Point( 10,	150));


        ROOM_PORTALS_DATA.put("crypt_ny13",          new Point( 10,	150));
        ROOM_PORTALS_DATA.put("crypt_school",        new Point( 10,	150));
        ROOM_PORTALS_DATA.put("crypt_besedka",       new Point( 10,	150));

        ROOM_PORTALS_DATA.put("darklib",             new Point( 10,	150));
        ROOM_PORTALS_DATA.put("nokiabeach",          new Point( 10,	150));
        ROOM_PORTALS_DATA.put("crypt_besedonka",     new Point( 10,	150));
        ROOM_PORTALS_DATA.put("crypt_pumpkin",       new Point( 10,	  0));
        ROOM_PORTALS_DATA.put("mirrorgarden",        new Point( 10,	  0));

        ROOM_PORTALS_DATA.put("crypt_school2",       new Point( 10,	150));
        ROOM_PORTALS_DATA.put("gentleman",           new Point(190,	170));
        ROOM_PORTALS_DATA.put("crypt_spring",        new Point( 10,	 50));
        ROOM_PORTALS_DATA.put("crypt_genie",		 new Point( 10,	-30));
        ROOM_PORTALS_DATA.put("maze",		 		 new Point( 10,	-30));
        ROOM_PORTALS_DATA.put("crypt_alchemist",	 new Point( 10,	 0));
        ROOM_PORTALS_DATA.put("crypt_cafe",			 new Point( 10,	 0));
        ROOM_PORTALS_DATA.put("pumpkincastle",		 new Point( 10,	 0));
        ROOM_PORTALS_DATA.put("restaurant",			 new Point( 10,	 0));
        ROOM_PORTALS_DATA.put("crypt_santa",		 new Point( 10,	 0));
        ROOM_PORTALS_DATA.put("crypt_blackbeard",	 new Point( 5,	40));
        ROOM_PORTALS_DATA.put("crypt_valentine",	 new Point( 130,0));
        ROOM_PORTALS_DATA.put("jukebox",			 new Point( 100,0));

    }

    public static final String EGG_CODE = "egg";
    /**
     * isCrypt tests for this text as a substring, so it matches any crypt_ code as well as this
     * exact one.
     */
    public static final String CRYPT_CODE = "crypt";
    public static final String MAZE = "crypt_maze";

    public static final String CAKE_CODE = "cake";
    public static final String HEART_CODE = "heart";
    public static final String UFO_CODE = "ufo";
    public static final String NEW_MAGNIFER_CODE = "newmagnifer";
    public static final String MAGNIFER_CODE = "goth_magnifer";
    public static final String ELEVATOR_CODE = "elevator";
    public static final String TENT_CODE = "tent";
    public static final String X_TREE_CODE = "Xmas_Tree";
    public static final String TIMER_JUKEBOX = "timer_jukebox";
    public static final String WALL_CODE = "wall_boss";
    public static final String DRAGON_CODE = "dragon_treas";
    public static final String EXCHANGE_CODE = "exchange";

    public static final String BUNKER = "crypt_bunker";
    public static final String GENIE = "crypt_genie";
    public static final String CLUB_CODE = "crypt_club";
    public static final String HOTEL_CODE = "crypt_hotel";
    public static final String HOUSE_CODE = "crypt_house";
    public static final String SCHOOL_CODE = "crypt_school";
    public static final String SCHOOL_CODE2 = "crypt_school2";
    public static final String WORKSHOP_CODE = "workshop";

    /**
     * Prefix that fillData joins with the id to name objects whose code is empty.
     */
    public static final String EMPTY_CODE = "EMPTY_CODE_";
}
