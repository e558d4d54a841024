/*
 * Builds every game data storage at startup and loads it, in a fixed sequence. init registers a
 * long list of storages, many backed by the user SQLite database, and adds their count to the
 * count of XML storages registered through addXmlStorage. It then streams data.xml and every file
 * it includes, handing each element to the storage whose table name matches the tag. Next it calls
 * init on each listed storage in list order and runs post-loading steps that record visit times,
 * register a first-time user and send statistics. STORAGE_LOADED events are dispatched throughout,
 * and startUpdateTimer separately fires UPDATE_SECOND_TIMER once per second on the UI thread.
 */
package com.elravo.mmandroid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elravo.mmandroid.billing.BillingData;
import com.elravo.mmandroid.billing.PaymentValidateData;
import com.elravo.mmandroid.billing.api3.PurchaseStorage;
import com.elravo.mmandroid.billing.inapp.UserInAppPurchaseData;
import com.elravo.mmandroid.commands.RegistrationCommand;
import com.elravo.mmandroid.commands.serverlogic.EnlightmentLevelData;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AbstractStorage;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.ActionData;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.dataex.ArtifactArtikulSkillsData;
import com.elravo.mmandroid.dataex.ArtifactBonusGroupItemsData;
import com.elravo.mmandroid.dataex.ArtifactSetNeedsStorage;
import com.elravo.mmandroid.dataex.ArtifactTypeData;
import com.elravo.mmandroid.dataex.BonusData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.BossNeedData;
import com.elravo.mmandroid.dataex.BossRewardData;
import com.elravo.mmandroid.dataex.BossStateData;
import com.elravo.mmandroid.dataex.BossWeaponData;
import com.elravo.mmandroid.dataex.EventGoalsData;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.EventNoticeBonusesData;
import com.elravo.mmandroid.dataex.EventTermsData;
import com.elravo.mmandroid.dataex.FloorData;
import com.elravo.mmandroid.dataex.FriendProfessionData;
import com.elravo.mmandroid.dataex.GiftGroupData;
import com.elravo.mmandroid.dataex.MapArtefactCraftData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactReqData;
import com.elravo.mmandroid.dataex.MonsterDelNeedStorage;
import com.elravo.mmandroid.dataex.MonsterStatStorage;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.PhenomenonRoomData;
import com.elravo.mmandroid.dataex.PhenomenonSModeData;
import com.elravo.mmandroid.dataex.PhenomenonStatData;
import com.elravo.mmandroid.dataex.QuestBlockData;
import com.elravo.mmandroid.dataex.QuestDrop;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.dataex.ReputationData;
import com.elravo.mmandroid.dataex.RoomItemCountData;
import com.elravo.mmandroid.dataex.RoomLinkData;
import com.elravo.mmandroid.dataex.RoomMasterLevelStorage;
import com.elravo.mmandroid.dataex.RoomModeNeedData;
import com.elravo.mmandroid.dataex.RoomModeStorage;
import com.elravo.mmandroid.dataex.RoomNeedStorage;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.dataex.UserAchievOptionalGoalData;
import com.elravo.mmandroid.dataex.UserBonusUseData;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.dataex.UserBossHitsData;
import com.elravo.mmandroid.dataex.UserBossPartnerData;
import com.elravo.mmandroid.dataex.UserBossRoomData;
import com.elravo.mmandroid.dataex.UserBossWeaponData;
import com.elravo.mmandroid.dataex.UserBuyData;
import com.elravo.mmandroid.dataex.UserContentGroupData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.dataex.UserMonsterStorage;
import com.elravo.mmandroid.dataex.UserQuestDrop;
import com.elravo.mmandroid.dataex.UserQuestGoalData;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dataex.WallPostTypeData;
import com.elravo.mmandroid.dlc.APKEFilesLoader;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.callmonsters.UserMonsterCallData;
import com.elravo.mmandroid.managers.contextsale.ContextAdData;
import com.elravo.mmandroid.managers.contextsale.ContextAdItemData;
import com.elravo.mmandroid.managers.contextsale.InstrumentUseStorage;
import com.elravo.mmandroid.managers.exchange.UserExchangeData;
import com.elravo.mmandroid.managers.imp.MonsterStageDataStorage;
import com.elravo.mmandroid.managers.randomquests.UserRandomQuestData;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.SystemStatisticManager;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.notifications.MHNotificationManager;
import com.elravo.mmandroid.social.RewardForPost;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StorageManager {
    /**
     * XML-fed storages keyed by table name; readXml looks them up by element tag name, so a tag
     * must equal a storage's tableName exactly, and registering a second storage with the same
     * name replaces the first.
     */
    protected static HashMap<String, AbstractStorage<?, ?>> xmlStorages = new HashMap<String, AbstractStorage<?, ?>>();
    /**
     * Each constant pairs a table name with objId and numFields; USER_BOSS and USER_BOSS_ROOM
     * share the table name user_bosses and differ only by objId (1 and 2) and field count.
     */
    public static enum USER_TABLES {
        USER_BOSS("user_bosses", 1, 12),
                USER_FB("user_facebook", 1, 2),
                USER_BOSS_WEAPON("user_boss_weapon", 1, 3),
                USER_BOSS_PARTNER("user_boss_partner", 1, 10),
                USER_BOSS_HITS("user_boss_hits", 1, 7),
                USER_BOSS_ROOM("user_bosses", 2, 5),
                USER_CONTENT_GROUPS("user_content_groups", 1, 2),
                USER_ACHIEV_OPTIONAL_GOAL_DATA("user_optional_achiev", 1, 5),
                USER_ACHIEV_GOAL_DATA("user_achiev", 1, 4),

                USER_INAPP_PURCHASE("user_inapp_purchase", 1, 5),
                USER_PAYMENT_VALIDATE("user_payment_validate", 1, 3),
                USER_PURCHASE("user_purchase", 1, 22),

                USER_INSTRUMENT_USE("user_instrument_use", 1, 3),
                USER_MONSTER_CALLS("user_monster_calls", 1, 2),
                USER_EVENT_GOALS("user_event_goals", 1, 4),
                USER_RANDOM_QUESTS("user_random_quests", 1, 2),
                USER_EXCHANGE("user_exchange", 1, 3),
                USER_BONUS_USE("user_bonus_use", 1, 2) ;



        public String tableName; //table name
        public int objId;
        public int numFields; //количество полей в таблице

        private USER_TABLES(String tableName, int objId, int numFields) {
            this.tableName = tableName;
            this.objId = objId;
            this.numFields = numFields;
        }
    }

    /**
     * Must be called before readXml runs, otherwise elements for this table find no storage and
     * are skipped.
     */
    public static void addXmlStorage(AbstractStorage<?, ?> storage) {
        xmlStorages.put(storage.tableName, storage);
    }

    /**
     * Works as a breadth-first queue of asset files that starts with data.xml: each part element
     * appends its path attribute to the tail, so included files are parsed after the current one
     * finishes, nesting works to any depth, and a path listed twice is parsed twice. An asset that
     * cannot be opened or parsed throws out of this method and stops the whole load.
     */
    public static void readXml(Context ctx) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setValidating(false);
        LinkedList<String> xmls = new LinkedList<String>();
        xmls.addLast("data.xml");

        while (xmls.size() > 0) {
            XmlPullParser myxml = factory.newPullParser();
            // poll removes the head of the queue; the finally block below closes this stream even
            // when parsing throws.
            InputStream raw = ctx.getApplicationContext().getAssets().open(xmls.poll());
            try {
            myxml.setInput(raw, null);

            // The cursor wraps the live parser, so addObject reads whatever element the parser is
            // positioned on at that moment.
            NodeCursor nc = new NodeCursor(myxml);
            int eventType = -1;
            eventType = myxml.getEventType();
            // node and prevNode are reset for each file, so the first tag of every file always
            // triggers a storage lookup.
            String node = "";
            String prevNode = "";
            AbstractStorage<?, ?> prevStorage = null;
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        node = myxml.getName();
                        // A part tag still goes through the lookup below; unless a storage is
                        // registered under that name, it only queues the file.
                        if(node.equals("part")) {
                            xmls.addLast(myxml.getAttributeValue(null, "path"));
                        }

                        // The lookup and the event run only when the tag name changes, so a run of
                        // same-named elements reuses one storage. Example: tags a, a, b give a
                        // lookup for a, two addObject calls, then a lookup for b and a second
                        // event. The event fires on every name change, including tags with no
                        // storage such as the root, so events do not map one-to-one to storages.
                        if(!prevNode.equals(node)) {
                            prevNode = node;
                            if(prevStorage != null) {
                                logTime("xml storage loaded. Table name = " + prevStorage.tableName);
                            }
                            // Null when no storage has this name; elements are then ignored until
                            // a tag with a different name appears.
                            prevStorage = xmlStorages.get(node);
                            GameEvents.dispatchEvent(GameEvents.Events.STORAGE_LOADED);
                        }

                        if(prevStorage != null) {
                            // Each start tag that has a storage adds exactly one object, read
                            // through the cursor.
                            prevStorage.addObject(nc);
                        }
                        break;

                }

                // Only START_TAG events are acted on; text and end tags are stepped over here.
                eventType = myxml.next();
            }
            } finally {
                raw.close();
            }
        }

    }

    private static long loading_time = 0;
    /**
     * Sum of listed storages and XML storages registered so far, computed in init before any
     * loading starts.
     */
    public static int COUNT_STORAGES = 0;

    /**
     * Storages built by init; they are initialized in insertion order and the list is then
     * cleared.
     */
    protected static final ArrayList<IStorages> listStorages = new ArrayList<IStorages>();

    private static void logTime(String message) {
    }

    /**
     * Order matters throughout: device and statistics helpers start first from the current
     * activity, then storages are created, the XML is loaded, each listed storage is initialized,
     * and the post-loading steps run last. Any exception propagates to the caller and aborts the
     * rest of the sequence.
     */
    public static void init(Context ctx, SQLiteDatabase userDb)
            throws Exception {
        loading_time = MiscFuncs.getSystemTime();
        MiscFuncs.logFuncTime("StorageManager.init.start");
        DeviceUuidFactory.init(LiquidStorage.getCurrentActivity());
        SystemStatisticManager.init(LiquidStorage.getCurrentActivity());
        // Storages constructed with userDb work against the user database; the list order below is
        // the order their init methods run, so a storage whose init reads another must be added
        // after it.
        listStorages.add(new UserSetData.UserSetStorage(userDb));
        listStorages.add(new UserSkillData.UserSkillStorage(userDb));
        listStorages.add(new UserMapArtefactData.UserMapArtefactStorage(userDb));
        listStorages.add(new MonsterStatStorage(userDb));

        listStorages.add(new UserBuyData.UserBuyStorage(userDb));
        listStorages.add(new UserRoomStorage(userDb));
        listStorages.add(new UserSettingsData.UserSettingsStorage(userDb));
        listStorages.add(new PurchaseStorage(userDb));
        listStorages.add(new BillingData.BillingStorage(userDb));
        listStorages.add(new PaymentValidateData.PaymentValidateStorage(userDb));
        listStorages.add(new PhenomenonStatData.PhenomenonStatStorage(userDb));
        listStorages.add(new UserEventData.UserEventStorage(userDb));
        listStorages.add(new UserQuestGoalData.UserQuestGoalDataStorage(userDb));
        listStorages.add(new UserQuestData.UserQuestDataStorage(userDb));
        listStorages.add(new UserQuestDrop.UserQuestDropStorage(userDb));
        listStorages.add(new UserFacebookData.UserFacebookStorage(userDb));

        // Storages constructed without a database handle.
        listStorages.add(new ContentGroupItem.ContentGroupStorage());
        listStorages.add(new MonsterStorage());
        listStorages.add(new UserMonsterStorage(userDb));

        listStorages.add(new UserInAppPurchaseData.UserInAppPurchaseStorage(userDb));
        listStorages.add(new InstrumentUseStorage(userDb));
        listStorages.add(new UserMonsterCallData.UserMonsterCallStorage(userDb));
        listStorages.add(new UserBonusUseData.UserBonusUseStorage(userDb));
        listStorages.add(new UserRandomQuestData.UserRandomQuestStorage(userDb));
        listStorages.add(new UserExchangeData.UserExchangeDataStorage(userDb));

        listStorages.add(new UserBossData.UserBossStorage(userDb));
        listStorages.add(new UserBossHitsData.UserBossHitsStorage(userDb));
        listStorages.add(new UserBossPartnerData.UserBossPartnerStorage(userDb));
        listStorages.add(new UserBossWeaponData.UserBossWeaponStorage(userDb));
        listStorages.add(new UserBossRoomData.UserBossRoomStorage(userDb));


        listStorages.add(new BossWeaponData.BossWeaponStorage());
        listStorages.add(new BossStateData.BossStateStorage());
        listStorages.add(new BossRewardData.BossRewardStorage());
        listStorages.add(new BossNeedData.BossNeedStorage());
        listStorages.add(new BossData.BossStorage());


        listStorages.add(new FloorData.FloorStorage());
        listStorages.add(new ReputationData.ReputationStorage());

        listStorages.add(new QuestDrop.QuestDropStorage());

        listStorages.add(new EventNoticeBonusesData.EventNoticeBonusesStorage());
        listStorages.add(new EventTermsData.EventTermsStorage());
        listStorages.add(new EventGoalsData.EventGoalsStorage());
        listStorages.add(new EventNoticeArtikulsData.EventNoticeArtikulsStorage());
        listStorages.add(new LevelData.LevelStorage());
        listStorages.add(new EnlightmentLevelData.EnlightmentLevelStorage());
        listStorages.add(new BonusData.BonusStorage());
        listStorages.add(new BonusItemData.BonusItemStorage());
        listStorages.add(new ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage());
        listStorages.add(new ArtifactArtikulActionData.ArtifactArtikulActionsStorage());
        listStorages.add(new ArtifactBonusGroupItemsData.ArtifactBonusGroupItemsStorage());
        listStorages.add(new ArtifactSetNeedsStorage());

        listStorages.add(new WallPostTypeData.WallPostTypeStorage());

        listStorages.add(new UserEventGoalData.UserEventGoalStorage(userDb));
        listStorages.add(new StoreDiscountStorage());
        listStorages.add(new StoreDiscountItemStorage());
        listStorages.add(new MonsterStageDataStorage());
        listStorages.add(new MiniShopStorage());
        listStorages.add(new MiniShopItemStorage());

        listStorages.add(new ArtikulStorage());
        listStorages.add(new ArtifactTypeData.ArtifactTypeStorage());
        listStorages.add(new InventoryStorage());

        listStorages.add(new MapArtefactReqData.MapArtefactReqStorage());
        listStorages.add(new com.elravo.mmandroid.dataex.CraftItemData.CraftItemStorage());
        listStorages.add(new MapArtefactCraftData.MapObjectCraftStorage());

        listStorages.add(new MapArtefactData.MapArtefactStorage());
        listStorages.add(new MonsterDelNeedStorage());
        listStorages.add(new RoomNeedStorage());
        listStorages.add(new RoomModeStorage());
        listStorages.add(new RoomMasterLevelStorage());
        listStorages.add(new RoomLinkData.RoomLinkStorage());
        listStorages.add(new RoomItemCountData.RoomItemCountStorage());
        listStorages.add(new RoomModeNeedData.RoomModeNeedStorage());
        listStorages.add(new PhenomenonSModeData.PhenomenonSModeStorage());
        listStorages.add(new NPCData.NPCDataStorage());

        listStorages.add(new QuestBlockData.QuestBlockStorage());
        listStorages.add(new QuestGoalData.QuestGoalDataStorage());
        listStorages.add(new QuestData.QuestDataStorage());
        listStorages.add(new QuestsStorage());

        listStorages.add(new RoomDataStorage());

        listStorages.add(new SetStorage());
        listStorages.add(new SettingStorage());
        listStorages.add(new EventMessageData.EventMessageStorage());
        listStorages.add(new UserStorage());
        listStorages.add(new PhenomenonRoomData.PhenomenonRoomStorage());
        listStorages.add(new BonusSlotData.BonusSlotStorage());
        listStorages.add(new Lang());
        listStorages.add(new FriendProfessionData.FriendProfessionStorage());

        listStorages.add(new FriendStorage());
        listStorages.add(new GiftStorage());

        listStorages.add(new UserContentGroupData.UserContentGroupStorage(userDb));
        listStorages.add(new UserAchievGoalData.UserAchievGoalDataStorage(userDb));
        listStorages.add(new UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage(userDb));
        listStorages.add(new AchievData.AchievStorage());
        listStorages.add(new AchievGoalData.AchievGoalDataStorage());

        listStorages.add(new ContextAdData.ContextAdStorage());
        listStorages.add(new ContextAdItemData.ContextAdItemStorage());
        listStorages.add(new ActionData.ActionStorage());

        listStorages.add(new GiftGroupData.GiftGroupStorage());
        listStorages.add(new MarathonStorage());

        // xmlStorages.size() counts only storages registered up to this point.
        COUNT_STORAGES = listStorages.size() + xmlStorages.size();
        logTime("storages created");

        // XML data is loaded before the loop below, so every listed storage's init runs with the
        // XML tables already filled.
        readXml(ctx);

        // s counts down the storages left for the log message: with 100 listed storages, the first
        // pass logs 99 and the last logs 0.
        int s = listStorages.size();
        for (final IStorages storage : listStorages) {
            --s;
            storage.init();
            logTime("STORAGE_LOADED (init). list size storage = " + String.valueOf(s) + ".");
            // One STORAGE_LOADED per listed storage, on top of those dispatched during readXml.
            GameEvents.dispatchEvent(GameEvents.Events.STORAGE_LOADED);
        }
        // Drops the references once all are initialized, so a later init call starts from an empty
        // list instead of re-running old storages.
        listStorages.clear();


        // Must run after the storage init loop, because it reads UserSettingsStorage and
        // UserStorage values that loading fills in.
        initPostLoading();
        GameEvents.commitEvents();
        MiscFuncs.logFuncTime("StorageManager.init.end");
    }

    public static void postInitFrom(IStorages fromStorage) throws Exception {
    }

    /**
     * Reconciles the stored last-visit values with the current time, saves the visit, registers
     * the user on a first visit, and sends statistics and notification checks.
     */
    private static void initPostLoading() {
        try {
            // A failure here is printed and ignored so the remaining post-loading steps still run.
            APKEFilesLoader.getInstanceNew();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        long now = MiscFuncs.getSystemTime();

        // lv is the last visit kept in user settings, and UserStorage.lastVisit is the one loaded
        // with the user; checkDbHash is skipped only when both are zero.
        long lv = UserSettingsData.UserSettingsStorage.get().getLastVisit();
        if (lv != 0 || UserStorage.lastVisit != 0) {
            UserSettingsData.UserSettingsStorage.get().checkDbHash();
        }

        // When the loaded last visit lies in the future, the gap plus
        // InventoryStorage.userTimeCheat goes to addTc. Example: lastVisit 1000, now 900 and
        // userTimeCheat 5 give addTc(105).
        if (UserStorage.lastVisit > now) {
            UserSettingsData.UserSettingsStorage.get().addTc(UserStorage.lastVisit - now + InventoryStorage.userTimeCheat);
        }
        // On a mismatch, 0xe sets bits 0x2, 0x4 and 0x8 on top of the existing flags, leaving the
        // other bits unchanged.
        if (lv != UserStorage.lastVisit)
            UserSettingsData.UserSettingsStorage.get().setFlags(UserSettingsData.UserSettingsStorage.get().flags() | 0xe);

        UserSettingsData.UserSettingsStorage.get().setLastVisit(now);
        ContentValues cv = new ContentValues();
        cv.put("last_visit", now);
        // Runs only while firstVisit is zero; once firstVisit is saved below, later starts skip
        // registration.
        if (UserStorage.firstVisit == 0) {
            RegistrationCommand.execute();
            UserStorage.firstVisit = now;
            cv.put("first_visit", UserStorage.firstVisit);
        }
        // One save carries last_visit and, on a first visit, first_visit too.
        User.user_save(cv);

        // Statistics are sent only after the visit data above has been saved.
        UserInfoDumper.sendFullInfoIfNeeded(true, false);
        UserInfoDumper.sendShortInfo(true, false);
        PurchaseStorage.get().sendStatistic();


        MHNotificationManager.get().checkApid();

        RewardForPost.init();
    }

    /**
     * Registers a repeating one-second engine timer; each call adds another handler, so calling
     * this twice doubles the events per second.
     */
    public static void startUpdateTimer() {
        GameObjectManager.get().getEngine().registerUpdateHandler(new TimerHandler(1, true,
                new ITimerCallback() {
                    @Override
                    public void onTimePassed(final TimerHandler pTimerHandler) {
                        // Ticks that arrive while there is no current activity are dropped rather
                        // than queued.
                        if (LiquidStorage.getCurrentActivity() != null) {
                            // The event is always dispatched on the main thread: directly when the
                            // tick is already there, otherwise posted through runOnUiThread.
                            if(Looper.myLooper() == Looper.getMainLooper()){
                                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_SECOND_TIMER);
                            }
                            else {
                                LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_SECOND_TIMER);
                                    }
                                });
                            }
                        }
                    }
                }));
    }
}
