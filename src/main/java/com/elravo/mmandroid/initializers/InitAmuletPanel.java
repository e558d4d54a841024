/*
 * Builds the map screen's icon panel and keeps it in step with game state. The panel holds fixed
 * icons such as gifts, chest or friend help, then one icon per amulet, time artefact, event
 * message and map artefact. Each refresh runs on one background thread, compares the wanted icons
 * with the tracked items list, and queues view changes in an AmuletPanelUpdater. The updater
 * applies them on the UI thread before sortItems reorders the views. A position counter passed
 * through the sync calls gives each new icon its panel index. Game events registered in execute
 * trigger refreshes and per-second timer and friend-bonus updates.
 */
package com.elravo.mmandroid.initializers;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.PriceDiscountCommand;
import com.elravo.mmandroid.components.AmuletPanelItem;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.EventGoalsData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InitAmuletPanel implements IGameEvent {

    private static InitAmuletPanel mInstance = null;
    /**
     * Runs refresh passes one at a time off the UI thread, so the sync methods below never overlap
     * each other.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set while a refresh pass is queued or running. refreshAmuletIcon returns at once while it is
     * true, so requests that arrive meanwhile are dropped rather than queued.
     */
    private static boolean refreshAmuletIcon = false;
    //====================================================
    // AMULET PANEL
    //====================================================
    private LinearLayout container = null;
    private ScrollView scroll = null;
    /**
     * Every panel entry the refresh tracks, including subscription inventory entries recorded here
     * without a view. It is changed on the executor thread and read by the per-second timer loop,
     * hence the synchronized wrapper.
     */
    private List<AmuletPanelItem> items = Collections.synchronizedList(new ArrayList<AmuletPanelItem>());

    private ArrayList<MapArtefactData> mapArtefacts = new ArrayList<MapArtefactData>();

    private ArrayList<EventMessageData> eventMessages = null;

    /**
     * Replaced at the start of each refresh pass, so it only holds that pass's view changes.
     */
    private AmuletPanelUpdater updater = null;

    /**
     * Only the first call on each map activity builds the panel; later calls do nothing. The
     * margins are changed only on full-HD screens, with larger values on extra full HD.
     */
    public static void init(){
        // The container is compared by identity with the current activity's panel view. A
        // recreated activity with new views therefore rebuilds the panel even though the instance
        // survives.
        if(mInstance == null || mInstance.container != LiquidStorage.getActivity().findViewById(R.id.amulet_panel)){
            AmuletPanelItem.initActionClickedList();
            // The instance keeps listening to the game's events; the last activity's items go
            // with its views.
            if(mInstance == null)
                mInstance = new InitAmuletPanel();
            // With the list empty, every hasItem check fails, so the first pass re-adds all icons
            // into the new container.
            mInstance.items.clear();
            mInstance.container = (LinearLayout) LiquidStorage.getActivity().findViewById(R.id.amulet_panel);
            mInstance.scroll = (ScrollView) LiquidStorage.getActivity().findViewById(R.id.amulet_scroll);
            MiscFuncs.scalePanel(mInstance.scroll);


            if(LiquidStorage.isFullHD()) {
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)mInstance.scroll.getLayoutParams();

                if (LiquidStorage.isExtraFullHD()) {
                    param.topMargin = -100;
                    param.bottomMargin = 750;
                    param.rightMargin = 150;
                } else {
                    param.topMargin = -100;
                    param.bottomMargin = 310;
                    param.rightMargin = 70;
                }
                mInstance.scroll.setLayoutParams(param);
            }

            mInstance.execute();
        }
    }

    private void execute() {
        refreshAmuletIcon();
        GameEvents.addListener(GameEvents.Events.UPDATE_AMULETS_LIST, this);
        GameEvents.addListener(GameEvents.Events.UPDATE_LEVEL, this);
        GameEvents.addListener(GameEvents.Events.UPDATE_USER_QUESTS, this);
        GameEvents.addListener(GameEvents.Events.AMULET_TIME_OFF, this);
        GameEvents.addListener(GameEvents.Events.GAME_TIME_BONUSE_TAKEN, this);
        GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        GameEvents.addListener(GameEvents.Events.FRIEND_HELPS, this);
    }

    /**
     * Scans a snapshot of items so concurrent changes do not disturb the loop. A null obj matches
     * any item of the type; otherwise the object must be the same instance (==, not equals). Gi
     * items met on the way get updateView as a side effect, even when they do not match.
     */
    private synchronized boolean hasItem(int type, Object obj){
        List<AmuletPanelItem> copyList = new Vector<AmuletPanelItem>(items);
        for (AmuletPanelItem i : copyList){
            if(i.type != type){
                continue;
            }
            if(type == R.layout.event_panel_gi){
                i.updateView();
            }
            if(obj == null || obj == i.getObject()){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any item of the type. It gives the same answer as hasItem(type, null) but without
     * the gi refresh.
     */
    private boolean hasItem(int type){
        List<AmuletPanelItem> copyList = new Vector<AmuletPanelItem>(items);
        for(AmuletPanelItem i : copyList)
            if(i.type == type)
                return true;
        return false;
    }

    /**
     * Runs on the UI thread from update. An idx of -1, or one at or past the child count, appends;
     * otherwise the view is inserted at idx. For example, with 3 children, idx 5 appends and idx 1
     * makes the view the second one.
     */
    private void addAmuletItem(AmuletPanelUpdater.AmuletAddItem addItem){
        int icons = mInstance.container.getChildCount();
        Log.d("InitAmuletPanel|addAmuletItem", "icons = " + icons + " idx = " + addItem.idx);
        if(addItem.idx >= icons || addItem.idx == -1)
            mInstance.container.addView(addItem.item.view);
        else
            mInstance.container.addView(addItem.item.view, addItem.idx);
    }

    /**
     * Skips objects already tracked. The item enters items at once while its view only joins the
     * queue, so later hasItem calls in the same pass already see it.
     */
    private void addItem(int type, Object object, int idx){
        if(!hasItem(type, object)){
            AmuletPanelItem item = new AmuletPanelItem(type, object);
            updater.addItem(item,idx);
            items.add(item);
        }
    }

    private void removeAmuletItem(AmuletPanelItem item) {
        if(item != null)
            mInstance.container.removeView(item.view);
    }

    /**
     * Like addItem, this drops the item from items at once and leaves the view removal to the
     * updater.
     */
    private void removeItem(AmuletPanelItem item) {
        if(item != null) {
            updater.removeItem(item);
            items.remove(item);
        }
    }

    /**
     * Removes each item of the type whose object is not in objects (an equals-based contains), or
     * every such item when objects is null. Returns how many kept items show an icon. Position
     * advances only past kept items, because a removal shifts the next item into the current
     * index. Example: items [A, B, C] with objects [A, C], where C is a subscription inventory
     * item, removes B and returns 1.
     */
    private int removeItemsNotInList(int type, ArrayList<? extends Object> objects){
        int position = 0;
        int addedIconsOnPanel = position;
        while (position < items.size()){
            if(items.get(position).type == type) {
                Object obj = items.get(position).getObject();
                if(objects == null || !objects.contains(items.get(position).getObject())){
                    removeItem(items.get(position));
                }
                else {
                    boolean showIconOnPanel = true;
                    // Inventory items whose artikul is a subscription stay tracked but take no
                    // panel slot, so they are not counted.
                    if (obj instanceof InventoryData) {
                        InventoryData inv = (InventoryData) obj;
                        if (SubscriptionManager.contains(inv.artikulId)) {
                            showIconOnPanel = false;
                        }
                    }

                    if(showIconOnPanel)
                        addedIconsOnPanel += 1;

                    position += 1;
                }
            }
            else
                position += 1;
        }
        return addedIconsOnPanel;
    }

    /**
     * Returns position plus the visible kept items plus the visible new ones. objects must not be
     * null here, since its size is read. Example: position 4 with two kept visible items and one
     * new visible object inserts the new icon at 6 and returns 7.
     */
    private int syncList(int type, ArrayList<? extends Object> objects, int position){
        int addedIconsOnPanel = position;

        addedIconsOnPanel += removeItemsNotInList(type, objects);

        for(int i = 0; i < objects.size(); i+=1){
            Object obj = objects.get(i);
            AmuletPanelItem newItem = new AmuletPanelItem(type, obj);

            boolean showIconOnPanel = true;

            if (obj instanceof InventoryData) {
                InventoryData inv = (InventoryData) obj;
                if (SubscriptionManager.contains(inv.artikulId)) {
                    showIconOnPanel = false;
                }
            }

            // Subscription objects go straight into items without a queued view, so hasItem finds
            // them on later passes and they are not re-added.
            if(!hasItem(type, obj)){
                if(showIconOnPanel){
                    int toInsertPosition = addedIconsOnPanel;
                    addedIconsOnPanel += 1;
                    // move bonus pack event icons on bonus packs position
                    if (obj instanceof EventMessageData) {
                        EventMessageData eventMessageData = (EventMessageData)obj;
                        // Both codes are placed at bonusPackEventPos, the index where this pass's
                        // action icons begin, instead of the running position. The counter still
                        // advances by one.
                        if(eventMessageData.code.equals("inapp_event")){
                            toInsertPosition = bonusPackEventPos;
                        }
                        if(eventMessageData.code.equals("inapp_event1")){
                            toInsertPosition = bonusPackEventPos;
                        }
                    }
                    addItem(type, obj, toInsertPosition);
                }
                else{
                    items.add(newItem);
                }
            }
        }
        return addedIconsOnPanel;
    }

    private int syncIcon(int type, boolean isExist, int position) {
        return syncIcon(type, isExist, null, position);
    }

    /**
     * When the icon is unwanted but present, a null object removes all items of the type and a
     * given object removes all others of the type. When the icon is wanted and absent, it is added
     * at position. The result is position + 1 whenever the icon is wanted, whether it was added
     * now or not (position 2 gives 3), and position unchanged otherwise.
     */
    private int syncIcon(int type, boolean isExist, Object object, int position) {
        int addedIconsOnPanel = position;

        boolean iconAlreadyExist = hasItem(type, object);
        if(!isExist && iconAlreadyExist){
            ArrayList<Object> keptObjects = object == null ? null : new ArrayList<Object>(Arrays.asList(object));
            removeItemsNotInList(type, keptObjects);
        }
        if(isExist && !iconAlreadyExist){
            addItem(type, object, addedIconsOnPanel);
        }

        addedIconsOnPanel += isExist ? 1 : 0;
        return addedIconsOnPanel;
    }

    /**
     * Rebuilds both source lists for the pass: active map artefacts that have an icon name, and
     * event messages that are not big, are available and fit the current floor.
     */
    private void fillLists() {
        mapArtefacts.clear();

        for(MapArtefactData mArt : MapArtefactData.MapArtefactStorage.get().all()){
            if(mArt.isActive() && mArt.getFullIconName() != null){
                mapArtefacts.add(mArt);
            }
        }
        //We don't display some Map.Items in locations where they are not available
        final boolean isOnCellar = LiquidStorage.isOnCellarMap();

        EventMessageData.EventMessageStorage.checkAvailEventMessages();

        eventMessages = new ArrayList<EventMessageData>();
        // Messages with floorId 3 show only on the cellar map and other ids only away from it.
        // floorId 0 passes on both.
        for(EventMessageData emd : EventMessageData.EventMessageStorage._eventMessageList){
            if(!emd.getIsBig() &&
                    ((emd.floorId == 3 && isOnCellar) ||
                            (emd.floorId != 3 && !isOnCellar) ||
                            emd.floorId == 0) &&
                    emd.getIsAvail()) {
                eventMessages.add(emd);

                postAction(emd);
            }
        }
    }

    /**
     * A sale message turns on the energetics discount. For each goal, a user goal record with
     * count 0 is created when none exists; an existing record is saved again only when its
     * objectId differs from the goal's value1.
     */
    private void postAction(EventMessageData emd) {
        if(emd.code.equals("sale")) {
            PriceDiscountCommand.eventSaleIsActive = true;
            PriceDiscountCommand.setDiscounts(PriceDiscountCommand.SALE_ON_ENERGETICS_ID, true);
        }
        if(emd.goals.size() > 0){
            ArrayList<EventGoalsData> eventGoalsDatas = new ArrayList<EventGoalsData>(emd.goals);
            for(EventGoalsData egd : eventGoalsDatas){
                UserEventGoalData ueg = UserEventGoalData.UserEventGoalStorage.get().itemByUniqueIndex(egd.id);
                if(ueg == null){
                    ueg = new UserEventGoalData();
                    ueg.count = 0;
                    ueg.eventGoalId = egd.id.intValue();
                    ueg.goal = egd.goal;
                    ueg.objectId = egd.value1;
                    UserEventGoalData.UserEventGoalStorage.get().save(ueg);
                }
                else if(ueg.objectId != egd.value1.intValue()){
                    ueg.objectId = egd.value1;
                    UserEventGoalData.UserEventGoalStorage.get().save(ueg);
                }
            }
        }
    }

    private boolean checkNew() {
        return ArtikulStorage.hasNewItems;
    }

    /**
     * Subtracts one each for VIP and super VIP from the amulet count and is true when nothing is
     * left. Example: a vector of 1 with VIP held gives 0, so the bonus icon is wanted.
     */
    private boolean hasNoActiveAmulets() {
        int specialItems = 0;
        if(SubscriptionManager.isInventoryContainVIP()){
            specialItems += 1;
        }
        if(SubscriptionManager.isInventoryContainSuperVIP()){
            specialItems += 1;
        }
        return (InventoryStorage.getAmuletVector().size() - specialItems) <= 0;
    }

    /**
     * Does nothing during the tutorial, without a current activity, or while another pass is
     * pending.
     */
    public void refreshAmuletIcon() {
        if(TutorialManager.getInstance().inTutorial()){
            return;
        }

        if(LiquidStorage.getCurrentActivity() == null){
            return;
        }

        if(refreshAmuletIcon){
            return;
        }

        // Set on the calling thread before queuing, so a second call made before the pass starts
        // is already skipped.
        refreshAmuletIcon = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    updater = new AmuletPanelUpdater();
                    fillLists();
                    int position = 0;
                    // The fb icon is always wanted, so it holds index 0 and the counter is 1 from
                    // here on.
                    position = syncIcon(R.layout.event_panel_fb, true, position);

                    position = syncIcon(R.layout.event_panel_gi,
                                        GiCenterManager.isEnable(),
                                        position);
                    position = syncIcon(R.layout.event_panel_new,
                                        checkNew(),
                                        position);

                    if (InAppPurchaseManager.getInstance().isEnable() &&
                        InAppPurchaseManager.getInstance().isSaleActive()) {
                        position = syncIcon(R.layout.event_panel_inapp, true, position);
                    } else {
                        position = syncIcon(R.layout.event_panel_inapp, false, position);
                    }

                    // If the chest with the earliest time is not the tracked one, the first call
                    // removes every chest item (null object, false) and the second re-adds the new
                    // chest. If inv is already shown, none of these calls runs and position is
                    // left as is.
                    InventoryData inv = InventoryStorage.getRealChestMinTime();
                    if (inv != null && !hasItem(R.layout.event_panel_chest, inv)) {
                        position = syncIcon(R.layout.event_panel_chest, false, null, position);
                    }
                    if (inv != null && !hasItem(R.layout.event_panel_chest)) {
                        position = syncIcon(R.layout.event_panel_chest, true, inv, position);
                    } else if (inv == null) {
                        position = syncIcon(R.layout.event_panel_chest, false, null, position);
                    }

                    position = syncIcon(R.layout.event_panel_gifts,
                                        GiftStorage.numGifts() > 0,
                                        position);
                    position = syncIcon(R.layout.event_panel_bonus,
                                        hasNoActiveAmulets(),
                                        position);

                    // Moves the start of the amulet section back by one for each of VIP and super
                    // VIP held.
                    if(SubscriptionManager.isInventoryContainVIP()){
                        position -= 1;
                    }

                    if(SubscriptionManager.isInventoryContainSuperVIP()){
                        position -= 1;
                    }

                    position = syncList(R.layout.event_panel_amulet,
                                        InventoryStorage.getAmuletList(),
                                        position);
                    position = syncList(AmuletPanelItem.TYPE_TIME_ARTIFACT,
                            InventoryStorage.getTimeArtefactList()
                            , position);

                    // The friend icon follows the walker manager of whichever is current, the
                    // cellar or the map. When that manager is null, the icon is neither synced nor
                    // counted.
                    if(LiquidStorage.isOnCellarMap()){
                        if(LiquidStorage.getActivity() != null && GameObjectManager.get().getCellarGameObject().friendWalkerManager != null){
                            position = syncIcon(R.layout.event_panel_friend,
                                    GameObjectManager.get().getCellarGameObject().friendWalkerManager.isFriendHelps(), position);
                        }
                    }
                    else{
                        if(LiquidStorage.getActivity() != null && GameObjectManager.get().getMapObject().friendWalkerManager != null) {
                            position = syncIcon(R.layout.event_panel_friend,
                                    GameObjectManager.get().getMapObject().friendWalkerManager.isFriendHelps(), position);
                        }
                    }

                    // Recorded just before the action icons, so syncList can put inapp_event
                    // messages at the start of that section.
                    bonusPackEventPos = position;

                    position = syncList(R.layout.event_panel_action, eventMessages, position);

                    syncList(AmuletPanelItem.TYPE_EVENT, mapArtefacts, position);

                    // Both runnables are posted to the UI thread in this order, so sorting sees
                    // the panel after the queued changes.
                    updater.update();
                    sortItems();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (updater != null)
                        updater.update();
                }
                finally {
                    refreshAmuletIcon = false;
                }
            }
        });
    }

    private int bonusPackEventPos = 0;

    /**
     * Moves views whose is-new marker is visible ahead of views whose marker is hidden;
     * inapp_event views and views without a marker keep their places. Hidden-marker views do not
     * advance position, and a view taken out at i-1 is reinserted at or before that index, so
     * later indexes stay valid. Example: [X without marker, A hidden, B visible] becomes [X, B,
     * A].
     */
    private void sortItems() {
        LiquidStorage.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int childs = container.getChildCount();
                int position = 0;
                for(int i = 0; i < childs;){
                    View v = container.getChildAt(i++);
                    if(v.getTag()!=null)
                        if(v.getTag().equals("inapp_event")){
                            position++;
                            continue;
                        }
                        else if(v.getTag().equals("inapp_event1")){
                            position++;
                            continue;
                        }
                    View isNewIcon = v.findViewById(R.id.action_icon_is_new);
                    if(isNewIcon == null){
                        position++;
                        continue;
                    }
                    if(isNewIcon.getVisibility() == View.VISIBLE){
                        container.removeView(v);
                        container.addView(v, position++);
                    }
                }
            }
        });
    }

    //====================================================
    // PROCESS GAME EVENTS
    //====================================================

    private void onGameTimeBonuseTake() {

    }

    /**
     * Ignored during the tutorial. Each item's timer or friend-bonus update is caught on its own,
     * so one failing item does not stop the rest. FRIEND_HELPS also queues a refresh, but these
     * updates run first on the current items.
     */
    @Override
    public void onGameEvent(GameEvents.Events e) {
        if (TutorialManager.getInstance().inTutorial()) {
            return;
        }

        if (e == GameEvents.Events.UPDATE_AMULETS_LIST || e == GameEvents.Events.UPDATE_LEVEL || e == GameEvents.Events.UPDATE_USER_QUESTS || e == GameEvents.Events.FRIEND_HELPS) {
            refreshAmuletIcon();
        } else if (e == GameEvents.Events.AMULET_TIME_OFF) {
            refreshAmuletIcon();
        } else if (e == GameEvents.Events.GAME_TIME_BONUSE_TAKEN) {
            onGameTimeBonuseTake();
        } else if (e == GameEvents.Events.UPDATE_SECOND_TIMER) {
            for(int i = 0; i < items.size(); i += 1)
                try {
                    items.get(i).updateTimer();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }

        if (e == GameEvents.Events.FRIEND_HELPS) {
            for(int i = 0; i < items.size(); i += 1)
                try {
                    items.get(i).updateFriendBonus();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    //====================================================
    // DRAW VIEW
    //====================================================

    public static void showAmuletPanel(boolean on) {
        // Needs init to have run first, since it uses the singleton's scroll view.
        mInstance.scroll.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects one pass's view changes. update posts a single UI runnable that applies all
     * removals before additions, in queue order, and scrolls to the top when anything was added.
     * With no activity, nothing is posted.
     */
    public class AmuletPanelUpdater{
        private ArrayList<AmuletAddItem> listToAdd = new ArrayList<AmuletPanelUpdater.AmuletAddItem>();
        private ArrayList<AmuletPanelItem> listToRemove = new ArrayList<AmuletPanelItem>();

        public AmuletPanelUpdater(){

        }

        public void addItem(AmuletPanelItem item){
            addItem(item, -1);
        }

        /**
         * An idx of -1 means append.
         */
        public void addItem(AmuletPanelItem item, int idx){
            AmuletAddItem addItem = new AmuletAddItem();
            addItem.item = item;
            addItem.idx = idx;
            listToAdd.add(addItem);
        }

        public void removeItem(AmuletPanelItem item){
            listToRemove.add(item);
        }

        public void update(){
            if(LiquidStorage.getActivity() != null) {
                LiquidStorage.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (AmuletPanelItem item : listToRemove) {
                            removeAmuletItem(item);
                        }
                        for (AmuletAddItem addItem : listToAdd) {
                            addAmuletItem(addItem);
                        }
                        scroll.invalidate();
                        if (listToAdd.size() > 0)
                            scroll.scrollTo(0, 0);
                    }
                });
            }
        }

        public class AmuletAddItem{
            public AmuletPanelItem item;
            public int idx;
        }
    }
}
