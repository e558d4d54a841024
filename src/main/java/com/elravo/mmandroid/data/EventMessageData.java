/*
 * Holds one event notice read from the "event_notices" table and decides, each time it is asked,
 * whether that notice may be shown now. The nested storage fills each instance from a NodeCursor
 * row. Its postInit then attaches terms, needed artikuls, goals and progress bonuses by event id,
 * and keeps a copy of all events sorted by CompareEvents. checkAvailEventMessages runs getIsAvail
 * over that sorted copy to rebuild the visible list, and getIsAvail can rewrite timeStart and
 * timeEnd as it goes, so the order of calls matters. The download listeners pass ContentManager
 * progress to a ProgressBar and TextView on the UI thread, sharing static counters with
 * EventMessageDownloadWindow.
 */
package com.elravo.mmandroid.data;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.EventMessageDownloadWindow;
import com.elravo.mmandroid.components.EventMessageSocialChest;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.EventGoalsData;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.EventNoticeBonusesData;
import com.elravo.mmandroid.dataex.EventTermsData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactInfo;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.UserBuyData;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.integration.ads.AdManager;
import com.elravo.mmandroid.managers.FairManager;
import com.elravo.mmandroid.managers.bonuspack.BonusPackEventsManager;
import com.elravo.mmandroid.managers.dragon.DragonManager;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.managers.payconvertinnap.PayConvertInappManager;
import com.elravo.mmandroid.net.BankBonusForPackListener;
import com.elravo.mmandroid.social.competition.FBCompetition;
import com.elravo.mmandroid.social.facebook.FacebookRewardManager;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All fields are public and are set by EventMessageStorage.fillData; id comes from the base
 * storage data class.
 */
public class EventMessageData extends AbstractDatas.IntKeyStorageData {
	/**
	 * Each FLAG_ constant is a bit of flags, tested with a mask as in getIsBig.
	 */
	public static final int FLAG_NO_ENTER_SHOW = 2;
    /**
     * Values of specialType: fillData sets MOVIE when the code column reads "movie" and ORDINARY
     * when it reads "month"; fb_competition is set for competition ids.
     */
    public static final String MOVIE = "movie_special_type";
    public static final String ORDINARY = "ordinary_special_type";
    public static final String SPEC_TYPE_FB_COMPETITION = "fb_competition";
	public String title = "", message = "", icon = "", icon2 = "", header = "", buttons = "";
	/**
	 * Compared with MiscFuncs.getSystemTime and split by 86400, 3600 and 60 in getTimeLeft, so
	 * these count seconds. A timeEnd of 0 means the event has no end.
	 */
	public Long timeStart = 0L, timeEnd = 0L;
	/**
	 * Each bound is applied by getIsAvail only when it is non-zero, so 0 leaves that side open.
	 */
	public int minLvl, maxLvl, minLvlEnlight, maxLvlEnlight;
	public String code = "";

	/**
	 * Values of code that getIsAvail, getIsDownloadPack and getDownloadTaskPackIdFromButton branch
	 * on.
	 */
	public static final String CODE_BONUS_PACK = "inapp_event";
	public static final String CODE_INNAP_EVENT1 = "inapp_event1";
    public static final String CODE_ADS = "ads";
    public static final String CODE_BANK_POS = "bank_pos";
	public static final String CODE_LOAD_PACK = "load_pack";
	public static final String CODE_LOAD_ROOM_PACK = "load_room_pack";
	public static final String CODE_LOAD_ALL = "load_all";
	public static final String CODE_FACEBOOK_GIFT = "giftfb";
	public static final String CODE_MAP_ADVENTURE = "map_adventure";
	public static final String CODE_GET_JAR = "getjar";
	public static final String CODE_EXCHANGE = "exchange";
	public static final String CODE_EXCHANGE_CLOSED = "exchange_closed";
	public static final String CODE_DRAGON = "dragon";
	public static final String CODE_DRAGON_CLOSE = "dragon_close";
	public static final String CODE_SUBSCRIPTION_VIP = "subscriptionVIP";
    public static final String CODE_BOSS_FIGHT = "boss_fight";
    public static final String CODE_AD_SPONSORPAY = "ad_sponsorpay";
	public static final String CODE_ADCOLONY = "ad_adcolony";
	public static final String CODE_SOCIAL_FB = "social_fb";
	public static final String CODE_SOCIAL_TW = "social_twitter";
	public static final String CODE_SOCIAL_VK = "social_vk";
    public static final String CODE_FAIR = "fair";
    public static final String CODE_FAIR2 = "fair2";
    public static final String CODE_SALE = "sale";
    public static final String CODE_EASTER = "easter";

	public int bonusId;
	public int bonusArtikulId;
	/**
	 * Holding any count of blockArtikulId hides the event. dependArtikulId must be held, and that
	 * item's create and expire times become the event window.
	 */
	public int blockArtikulId;
	public int dependArtikulId;
	public int flags;
	public static final int FLAG_BIG_ICON = 4;
	public static final int FLAG_AUTO_NEXT_WND = 8;
	/**
	 * When set, getIsAvail returns false once every earlier check has passed.
	 */
	public static final int FLAG_DONT_SHOW_AT_EVENT = 0x100;


	public int nextWndEventId;
	public int floorId;

	/**
	 * postInit replaces a missing list with an empty one, so loops over needs and goals need no
	 * null check after loading.
	 */
	public Collection<EventNoticeArtikulsData> needs;
	public Collection<EventGoalsData> goals;

	/**
	 * skip forces getIsAvail to false. finWindow is set by setGlobalInfo, and together with a
	 * gRating of 0 it also hides the event.
	 */
	public Boolean skip = false;
	public Boolean finWindow = false;
	/**
	 * Static, so it is shared by every instance. It holds the last per-pack percentage seen by the
	 * global listener, so each update adds only the change.
	 */
	private static int prev_progress = 0;


	public static final int EVENT_TIME_UNTIL_START = 1;
	public static final int EVENT_TIME_UNTIL_END = 2;
	public static final int EVENT_TIME_ENDED = 3;
	public static final int EVENT_NO_TIME = 4;

	public static final String STARTERPACK_WINDOW = "starterpack";

    public ArrayList<ConditionData> conditions = new ArrayList<ConditionData>();

	/**
	 * Static: the last StateTask reported to any global listener.
	 */
	public static ContentManager.StateTask	state = ContentManager.StateTask.PACK_NONE ;
	public String specialType = ORDINARY;

	/**
	 * Keys are Integer progress thresholds, or the EventNoticeBonusesData itself when its progress
	 * is 0; every value is true.
	 */
	public HashMap<Object, Object> progressBonuses = new HashMap<Object, Object>();
	public HashMap<String, Object> progressBonusesTaked = new HashMap<String, Object>();

	/**
	 * Set by EventMessageStorage.postInit when ContentGroupManager places this event in a group;
	 * getIsAvail then returns false.
	 */
	public boolean blockContentGroup = false;

	/**
	 * Runs once per event from EventMessageStorage.postInit, after all rows are loaded, so the
	 * other storages can be looked up by this id. Terms that ConditionData.constructFrom cannot
	 * convert are dropped, and the rest are sorted by their natural order.
	 */
	private void postInit() {
		Collection<EventTermsData> terms = EventTermsData.EventTermsStorage.get().listByIndex(id);
		if (terms != null) {
			for (EventTermsData term : terms) {
				ConditionData condition = ConditionData.constructFrom(term);
				if (condition != null)
					conditions.add(condition);
			}
			Collections.sort(conditions);
		}
		needs = EventNoticeArtikulsData.EventNoticeArtikulsStorage.get().listByIndex(id);
		if (needs == null)
			needs = new ArrayList<EventNoticeArtikulsData>();
		goals = EventGoalsData.EventGoalsStorage.get().listByIndex(id);
		if (goals == null)
			goals = new ArrayList<EventGoalsData>();
		updateProgressBonusesInfo();
	}

	/**
	 * Example: bonuses with progress 25 and 50, plus one with 0, give the keys 25, 50 and that
	 * bonus object. Two bonuses with the same progress collapse into one key. Null or empty input
	 * gives an empty map.
	 */
	protected HashMap<Object, Object> getProgressBonusesMapFrom(Collection<EventNoticeBonusesData> bnsList) {
		HashMap<Object, Object> newHashmap = new HashMap<Object, Object>();
		if (bnsList == null  || bnsList.size() == 0) return newHashmap;
		for(EventNoticeBonusesData bns : bnsList) {
			if (bns.progress != 0) {
				newHashmap.put(bns.progress, true);
			} else {
				newHashmap.put(bns, true);
			}
		}
		return newHashmap;
	}
	
	/**
	 * When showFinQuestId is above 0, that quest must be finished before the event shows. A
	 * non-zero eventShowTime sets the room-based window length in seconds and turns on the
	 * purchase-limit and bonus-pack checks in getIsAvail.
	 */
	public int showFinQuestId;
	public Long eventShowTime = 0L;
	
	
	
	/**
	 * Filled from the value map passed to setGlobalInfo.
	 */
	public int gLastUpdate;
	public float gProgress;
	public int gStatus;
	public int gUpdateInterval;
	public int gRating;
	
	/**
	 * Returns the smallest Integer threshold that gProgress has reached and that is not in
	 * progressBonusesTaked, or -1. Example: keys 25, 50 and 75 with gProgress 60 reach 25 and 50;
	 * with neither taken, the result is 25. Non-Integer keys are ignored.
	 */
	public int nextProgressBonusToTake() {
		int nextPercent = Integer.MAX_VALUE;
		for(Object bns : progressBonuses.keySet()) {
			if (bns instanceof Integer && gProgress >= (Integer)bns && !progressBonusesTaked.containsKey(bns)) {
				if ((Integer)bns < nextPercent) {
					nextPercent = (Integer)bns;
				}
			}
		}
		// Integer.MAX_VALUE is the "none found" sentinel, so a threshold equal to it would also
		// come back as -1.
		if(nextPercent >= Integer.MAX_VALUE) nextPercent = -1;
		return nextPercent;		
	}

	/**
	 * When storage lists no bonuses for this id, the previous map is kept rather than cleared.
	 */
	public void updateProgressBonusesInfo() {
		Collection<EventNoticeBonusesData> nbonuses = EventNoticeBonusesData.EventNoticeBonusesStorage.get().listByIndex(id);
		if (nbonuses != null) {
			progressBonuses = getProgressBonusesMapFrom(nbonuses);
		}
	}
	/**
	 * Whole numbers go through String.valueOf and parseInt, so boxed numbers or numeric strings
	 * both work, but a missing key parses "null" and throws NumberFormatException. "progress" must
	 * be a Float object or the cast throws. needs must already be filled by postInit. Every needs
	 * entry whose artikul_id matches a listed artikul gets its "cnt" as gCount.
	 */
	public void setGlobalInfo(HashMap<String, Object> value, Boolean fin) {
	    updateProgressBonusesInfo();

		finWindow = fin;
		gLastUpdate = Integer.parseInt( String.valueOf( value.get("last_update") ) );
		gProgress = (Float) value.get("progress") ;
		gUpdateInterval = Integer.parseInt( String.valueOf( value.get("update_interval") ) );
		gRating = Integer.parseInt( String.valueOf( value.get("rating") ) );
		if( value.containsKey("artikuls") ){
			ArrayList<HashMap<String, Object>> value_artikuls = (ArrayList<HashMap<String, Object>>)value.get("artikuls");
			for(HashMap<String, Object> artikulFromList : value_artikuls){
				for(EventNoticeArtikulsData artikul : needs){
					if(artikul.artikul_id == Integer.parseInt( String.valueOf( artikulFromList.get("artikul_id") ) ) ){
						artikul.gCount = Integer.parseInt( String.valueOf( artikulFromList.get("cnt") ) );
					}
				}
			}
		}
	}

	public String getFullIcon() {
		return "gfx/images/data/events/icons/"+this.icon; // string resource
	}
	public String getFullIcon2() {
		return "gfx/images/data/events/icons/"+this.icon2; // string resource
	}
	public String getFullHader()
	{
		return "gfx/images/data/events/headers/"+this.header; // string resource
	}

	/**
	 * Zero-pads to two digits, so 7 gives "07". getTimeLeft parses the result back to int, so the
	 * padding is lost there and the format template decides how numbers look.
	 */
	@Deprecated
	public String sprintf02d(int value) {
		return ((value < 10)?"0":"") + String.valueOf(value);
	}

	/**
	 * Seconds left are counted to timeStart before the event and to timeEnd while it runs, and
	 * stay 0 when it has ended or has no end. Example: 90061 seconds give 1 day, 1 hour
	 * (3661/3600), 1 minute (61/60) and 1 second.
	 */
	public String getTimeLeft(boolean forIcon) {
		Long curTime = MiscFuncs.getSystemTime();
		Long timeLeft = 0l;
		switch (getTimeLeftType()) {
			case EVENT_TIME_UNTIL_START:
				timeLeft = timeStart - curTime;
				break;
			case EVENT_TIME_UNTIL_END:
				timeLeft = timeEnd - curTime;
				break;
			case EVENT_TIME_ENDED:
			case EVENT_NO_TIME:
				break;
		}
		
		return forIcon
				? StrFuncs.getTimeWithDaysString(timeLeft)
				: String.format(Lang.text(forIcon?"event.timeLeftIcon":"event.timeLeft"),
						(int)(timeLeft/86400),
						Integer.parseInt(sprintf02d((int)(timeLeft%86400/3600))),
						Integer.parseInt(sprintf02d((int)(timeLeft%3600/60))),
						Integer.parseInt(sprintf02d((int)(timeLeft%60))));
	}

	/**
	 * The ended test comes first, so a set timeEnd already passed wins over any timeStart.
	 * Example: timeStart 100 and timeEnd 0 give UNTIL_START at time 50 and NO_TIME at time 150.
	 */
	public int getTimeLeftType() {
		long curTime = MiscFuncs.getSystemTime();
		if (timeEnd != 0 && curTime >= timeEnd)
			return EVENT_TIME_ENDED;
		else
		if (curTime < timeStart)
			return EVENT_TIME_UNTIL_START;
		else
		if (timeEnd == 0)
			return EVENT_NO_TIME;
		else
			return EVENT_TIME_UNTIL_END;
	}

	public Boolean getIsBig() {
		return (flags & FLAG_BIG_ICON) != 0;
	}

	/**
	 * CODE_LOAD_ALL is not counted as a download pack here.
	 */
	public Boolean getIsDownloadPack(){
		if (code.equals(EventMessageData.CODE_LOAD_ROOM_PACK) || code.equals(EventMessageData.CODE_LOAD_PACK))
			return true;
		else
			return false;
	}

	/**
	 * The first rule that matches returns. Some codes return before the time and level checks
	 * (gift, fair2, social, bank_pos). The method also has side effects: it rewrites timeStart and
	 * timeEnd for competition, bank_pos, room-action and depend-artikul events, and can refresh
	 * the competition status.
	 */
	public Boolean getIsAvail(){
		
		if( id.equals(213) ){
			Log.d("event", "EVENT 213!!!!");
		}
		
		if( code.equals(STARTERPACK_WINDOW) ){
			Log.d("event", "EVENT 302!!!!");
		}
		
		if(skip || blockContentGroup) return false;
		if(finWindow && gRating == 0) return false;

		// Event 301 is hidden while the cellar access status is 1.
		if(id == 301 && LiquidStorage.getCellarAccessStatus() == 1) return false;

		// The gift event depends only on whether the reward is taken; no time or level check
		// applies.
		if(code.equals(EventMessageData.CODE_FACEBOOK_GIFT)){
			if(FacebookRewardManager.get().isRewardTaken()){
				return false;
			}else{
				return true;
			}
		}
		// Each pair of codes is shown in opposite states of the same manager.
		if(code.equals(EventMessageData.CODE_EXCHANGE) && !ExchangeManager.get().isExchangeActive()) return false;
		if(code.equals(EventMessageData.CODE_EXCHANGE_CLOSED) && ExchangeManager.get().isExchangeActive()) return false;
		if(code.equals(EventMessageData.CODE_DRAGON) && DragonManager.get().getDragonLevel() == 0) return false;
		if(code.equals(EventMessageData.CODE_DRAGON_CLOSE) && DragonManager.get().getDragonLevel() > 0) return false;
		if (code.equals(CODE_BOSS_FIGHT) && LiquidStorage.getTutorBossWallStatus() == -1) return false;
		// CODE_FAIR hides only when the fair is built and closed, while CODE_FAIR2 is shown
		// exactly in that state.
		if(code.equals(EventMessageData.CODE_FAIR) && FairManager.get().wasBuilded() && !FairManager.get().isFairOpen()) return false;
		if(code.equals(EventMessageData.CODE_FAIR2)) return FairManager.get().wasBuilded() && !FairManager.get().isFairOpen();
		// Hidden only when neither ad provider checked here can show.
		if(code.equals(EventMessageData.CODE_AD_SPONSORPAY) &&
				!AdManager.getInstance().isCanShowSponsorPay() &&
				!AdManager.getInstance().isCanShowTapJoy())
			return false;
		if(code.equals(EventMessageData.CODE_ADCOLONY) &&
				!AdManager.getInstance().isCanShowAdColony())
			return false;
		if(code.equals(EventMessageData.CODE_MAP_ADVENTURE) && !AchievCommand.isAdventureMapEnabled()) {
			return false;
		}
		
		if(code.equals(EventMessageData.CODE_GET_JAR)){
			return false;
		}
		
		// Competition events are shown while no map activity exists. Other competition ids not
		// matched below fall through to the general checks.
		if(specialType == EventMessageData.SPEC_TYPE_FB_COMPETITION) {
			if (LiquidStorage.getMapActivity() == null)
				return true;
			// For 257, clearing timeEnd makes getTimeLeftType stop reporting ENDED on later calls,
			// and the competition status is refreshed.
			if (this.getTimeLeftType() == EventMessageData.EVENT_TIME_ENDED) {
				if (this.id.equals(257)) {
					Log.d("EventMessageData", "EVENT_COMPETITION_ID finished");
					timeEnd = 0l;
					FBCompetition.refreshCompetitionStatus();
				}
				return false;
			} else if (this.id.equals(256) && FBCompetition.isRegisteredOnFacebook()) {
				Log.d("EventMessageData", "EVENT_REGISTRATION_ID registered on facebook");
				return false;
			} else if (this.id.equals(257)) {
				if (!FBCompetition.isRegisteredOnFacebook())  {
					Log.d("EventMessageData", "EVENT_COMPETITION_ID not registered on facebook");
					return false;
				}
				
				Long ceTime = FBCompetition.getCompetitionEndTime();
				Log.d("EventMessageData", "competitionEndTime=" + ceTime);
				if (ceTime == null || ceTime == 0) {
					Log.d("EventMessageData", "EVENT_COMPETITION_ID hide");
					return false;
				}
				// The window is reset on every call to run from now to the competition end, so
				// getTimeLeft counts down to that end.
				timeStart = MiscFuncs.getSystemTime();
				timeEnd = ceTime;
				return (timeStart > timeEnd) ? false : true;
			} else if (this.id.equals(258)) {
				if (!FBCompetition.isRegisteredOnFacebook())
					return false;
				if ( FBCompetition.isCompetitionEnds() ) {
					Log.d("EventMessageData", "EVENT_RESULTS_ID show");
					return true;
				} else {
					Log.d("EventMessageData", "EVENT_RESULTS_ID hide");
					return false;
				}
			}
		}
		
		// Shown before the map activity exists. Otherwise it is hidden once the chest reward is
		// taken, and shown only when quest 1619 is non-null and finished and the Facebook session
		// is not valid.
		if(code.equals(CODE_SOCIAL_FB) ) {
			if (LiquidStorage.getMapActivity() == null)
				return true;
			if( EventMessageSocialChest.isWasRewardFB() ) {
				return false;
			}
			UserQuestData request = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(1619);
			if(request != null && (request == null || request.status == QuestData.QUEST_STATUS_FIN))
			{
				return (!LiquidStorage.getMapActivity().facebook.isSessionValid())?true:false;
			}
			return false;
		}

		if(code.equals(EventMessageData.CODE_SOCIAL_FB)){
			UserQuestData request = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(1619);
			if(request == null || (request != null && request.status != QuestData.QUEST_STATUS_FIN)) return false;
			if(!LiquidStorage.getMapActivity().facebook.isSessionValid()){
				return true;
			}else{
				return false;	
			}
		}
		
		// Same rule for Twitter, with quest 1620 and the Twitter session.
		if(code.equals(CODE_SOCIAL_TW)) {
			if (LiquidStorage.getMapActivity() == null)
				return true;
			if( EventMessageSocialChest.isWasRewardTW() ) {
				return false;
			}
			UserQuestData request = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(1620);
			if(request != null && (request == null || request.status == QuestData.QUEST_STATUS_FIN))
			{
				return (!TwitterConnector.isValidSession())?true:false;
			}
			return false;
		}
		
		if(code.equals(EventMessageData.CODE_SOCIAL_TW)){
			UserQuestData request = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(1620);
			if(request == null || (request != null && request.status != QuestData.QUEST_STATUS_FIN)) return false;
			if(!TwitterConnector.isValidSession()){
				return true;
			}else{
				return false;
			}
		}
		// Only for the "ru" locale, with quest 1621, and only while VK is supported and the user
		// has never logged in.
		if(code.equals(CODE_SOCIAL_VK)) {
			if (!Lang.getLocale().equals("ru"))
				return false;
			if (LiquidStorage.getMapActivity() == null)
				return true;
			if( EventMessageSocialChest.isWasRewardVK() ) {
				return false;
			}
			UserQuestData request = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(1621);
			if(request != null && (request == null || request.status == QuestData.QUEST_STATUS_FIN))
			{
				return (VKManager.get().isSupported() && !VKManager.get().isWasLoggedIn())?true:false;
			}
			return false;
		}

		// Shown from now until the first bank bonus expires; an expiry of 0 means there is no
		// bonus, so it is hidden.
		if (code.equals(EventMessageData.CODE_BANK_POS)) {
			long endTime = BankBonusForPackListener.getFirstBonusExpire();
			if (endTime == 0)
				return false;
			timeStart = MiscFuncs.getSystemTime();
			timeEnd = endTime;
			return true;
		}

		if(code.equals(CODE_LOAD_PACK) || code.equals(CODE_LOAD_ROOM_PACK) || code.equals(CODE_LOAD_ALL) ) return false;

		// When a room's action is this event, the user must own that room. Example: openTime 1000
		// and eventShowTime 3600 give a window from 1000 to 4600; at time 5000 the 4000 seconds
		// elapsed exceed 3600, so it is hidden.
		boolean isTimedAction = false;
		RoomData rd = RoomDataStorage.roomWithAction(id);
		if (rd != null) {
			UserRoomData urd = RoomDataStorage.getUserRoom(rd.id);
			if (urd == null) return false;
			if (urd.openTime != 0 && eventShowTime != 0 && MiscFuncs.getSystemTime() - urd.openTime > eventShowTime)
				return false;
			isTimedAction = true;
			if (eventShowTime != 0 && (timeEnd == 0 || timeStart == 0)) {
				timeStart = urd.openTime;
				timeEnd = urd.openTime + eventShowTime;
			}
		}

		// The item's expiry replaces timeEnd unless this is a room action whose window already
		// ends sooner.
		if (dependArtikulId != 0) {
			InventoryData item = InventoryStorage.getItem(dependArtikulId);
			if (item == null || item.getCnt() == 0)
				return false;
			timeStart = item.timeCreate;
			if (item.timeExpire != 0)
				if (!isTimedAction || timeEnd > item.timeExpire)
					timeEnd = item.timeExpire;
		}

		// Runs after the windows above are set, so the time check uses the adjusted values.
		if (this.getTimeLeftType() == EventMessageData.EVENT_TIME_ENDED)
			return false;
		if (minLvl != 0 && UserStorage.getLevel() < minLvl)
			return false;
		if (maxLvl != 0 && UserStorage.getLevel() > maxLvl)
			return false;

		if (minLvlEnlight != 0 && UserStorage.getLevelManager().getEnlightLevel() < minLvlEnlight)
			return false;
		if (maxLvlEnlight != 0 && UserStorage.getLevelManager().getEnlightLevel() > maxLvlEnlight)
			return false;

		if (blockArtikulId != 0) {
			InventoryData item = InventoryStorage.getItem(blockArtikulId);
			if (item != null && item.getCnt() != 0)
				return false;
		}
		// Hidden when any needed artikul's purchase count has reached its buy limit. Here reaching
		// maxLvl also hides it, not only going above it.
		if (eventShowTime != 0 && needs != null) {
			for(EventNoticeArtikulsData evtND : needs){
				ArtikulData artikul = ArtikulStorage.getArtikul(evtND.artikul_id);
				if (artikul == null) continue;
				UserBuyData userBuyData = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(artikul.id);
				if(userBuyData != null && artikul.artikulLimitBuy != 0 && userBuyData.cnt >= artikul.artikulLimitBuy){
					return false;
				}
			}

			if(maxLvl != 0 && UserStorage.getLevel() >= maxLvl) return false;
		}

		// These two codes hand the final decision to their managers.
		if (eventShowTime != 0 && code.equals(EventMessageData.CODE_BONUS_PACK)) {
			return BonusPackEventsManager.get().isAvailableEvent(this);
		}
		if (eventShowTime != 0 && code.equals(EventMessageData.CODE_INNAP_EVENT1)) {
			return PayConvertInappManager.get().isAvailableEvent(this);
		}

        if (showFinQuestId > 0) {
            UserQuestData quest = QuestsStorage.getUserQuest(showFinQuestId);
            boolean ok = quest != null && quest.status == QuestData.QUEST_STATUS_FIN;
            if (!ok) return false;
        }

        // For crypt artefacts, the event is hidden when eventByBossMapObj maps the artefact code
        // to this id and the completed level has reached the button's level. Club example: a
        // button level of 2 with a completed level of 0 hides it; so does any completed level at
        // or above the button's. Events 387 and 426 also hide at completed levels 0 or 1, with 387
        // only for button level 3.
        if (buttons != null && buttons.length() > 0) {
			MapArtefactData artfData = getArtefactFromButton();
			if (artfData != null && artfData.isCrypt()) {
				Integer searchEvent = EventMessageStorage.eventByBossMapObj.get(artfData.code);
				MapArtefactInfo artInfo = MapArtefactData.MapArtefactStorage.completeMapArts.get(artfData.code);
				if (( searchEvent != null && searchEvent.equals(id) ) &&
						(artInfo != null && artInfo.objectLevel >= artfData.objectLevel)) {
					return false;
				}
				if( artfData.isClub() && artInfo == null && artfData.objectLevel != 0) {
					return false;
				}
				if( artfData.isClub() && artInfo != null ){
					if( (artInfo.objectLevel == 0 && artfData.objectLevel == 2) || (artInfo.objectLevel >= artfData.objectLevel) ) {
						return false;
					}
					if( (id == 387 && (artInfo.objectLevel == 0 || artInfo.objectLevel == 1) && artfData.objectLevel == 3) ){
						return false;
					}
					if( (id == 426 && (artInfo.objectLevel == 0 || artInfo.objectLevel == 1)) ){
						return false;
					}
				}
			}

			if (artfData != null && artfData.isMultiStageBuildableObject() && !artfData.canBeBuilt()) {
				return false;
			}
		}

        if( ( (flags & FLAG_DONT_SHOW_AT_EVENT) == FLAG_DONT_SHOW_AT_EVENT)  )
        {
            return false;
        }

		// Both remaining paths return true.
		if (specialType == MOVIE)
            return true;

		return true;
	}


	/**
	 * The separator is "/" if present, otherwise "-". The first part is split on "_": the last
	 * piece is the level and the rest, joined by "_", is the code. Example: "tower_big_3/open"
	 * gives code "tower_big" at level 3. The result is null without a separator or when the code
	 * is not in activeCodes. A non-numeric last piece makes parseInt throw.
	 */
	public MapArtefactData getArtefactFromButton()
	{
		MapArtefactData artfData = null;
		String btnID = null;
		String spliter = null;
		if (buttons.indexOf("/") >= 0)
			spliter = "/";
		else spliter = "-";

		String[] btnParts = buttons.split(spliter);
		if (btnParts.length > 1) {
			btnID = btnParts[0];

			String[] parts = btnID.split("_");
			String code ="";
			for(int i = 0; i < parts.length - 1; ++i){
				code += (i == parts.length - 2) ? parts[i] : parts[i]+"_";
			}
			if( !MapArtefactData.MapArtefactStorage.activeCodes.contains(code) ){
				artfData = null;
			}else{
				artfData = MapArtefactData.MapArtefactStorage.getMapArtefact(code,
						(parts.length >= 2) ? Integer.parseInt(parts[parts.length - 1]) : -1);
			}
		}
		return artfData;
	}
	
	/**
	 * False for a final window; otherwise true when any needed artikul has a price or is a free
	 * gift.
	 */
	public Boolean getIsButtons(){
		if(!finWindow) 
		{
			for(EventNoticeArtikulsData needItem : needs) {
				ArtikulData art = ArtikulStorage.getArtikul(needItem.artikul_id);
				if (art != null && (art.getPrice() != 0 || art.getGiftType() == GiftStorage.GIFT_TYPE_FREE))
					return true;
			}
		}
		return false;
	}

	public boolean hasGoalsMonster() {
		for (EventGoalsData goalsData : goals) {
			if (goalsData.isGoalMonster()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike getIsButtons, this ignores finWindow and free gifts.
	 */
	public Boolean getCanBuy(){
		for(EventNoticeArtikulsData needItem : needs){
			ArtikulData art = ArtikulStorage.getArtikul(needItem.artikul_id);
			if(art != null &&art.getPrice() != 0) return true;			
		}
		return false;
	}
	/** pack id: third "-" separated part of buttons, for pack download events only */
	public String getDownloadTaskPackIdFromButton() {
		String btnID = "";
		if (!code.equals(CODE_LOAD_PACK) && !code.equals(CODE_LOAD_ROOM_PACK)) return btnID;
		// Example: "x-y-rooms" gives "rooms", while "x-y" gives the empty string.
		String[] splitData = buttons.split("-");
		if (splitData.length >= 3)
			btnID = splitData[2];
		return btnID;
	}
	// generate local listener for each event
	public ContentManager.UpdateListener updateListenerForEventMessageWindow = null;
	/**
	 * Views supplied by the window; every listener checks them for null, so they may stay unset.
	 */
	public ProgressBar scaleProgress = null;
	public TextView progressText = null;
	/**
	 * Builds a single-pack listener but does not register it; the caller passes it to
	 * ContentManager. On success, onFin runs only when progressText is set, and the action window
	 * for this event opens either way.
	 */
	public void generateListener(final String nameOfContentPack, final EventMessageDownloadWindow.IOnFinishDownload downloadFinishListener) {
		updateListenerForEventMessageWindow = new ContentManager.UpdateListener() {
			public void onUpdate(ContentManager.StateTask typeEvent, int progress, String errorMessage) {
				if(typeEvent == ContentManager.StateTask.FINISHED_OK) {
					// Unregistering inside the callback stops further updates for this pack.
					ContentManager.getInstance().removeListenerDTask(nameOfContentPack, this);
					LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
						public void run() {
							if(progressText != null) {
							progressText.setText(Lang.text("download_complete.title0"));
							downloadFinishListener.onFin();
							}
							EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), EventMessageData.this);
						}
					});
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				} else if(typeEvent == ContentManager.StateTask.FINISHED_ERROR) {
					LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (progressText != null) {
								progressText.setText(Lang.text("error_header"));
							}
						}
					});
					ContentManager.getInstance().removeListenerDTask(nameOfContentPack, this);
				} else {
					// Copied to a final local for the Runnable; negative progress shows as 0.
					final int taskProgress = progress;
					LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (scaleProgress != null){
								scaleProgress.setProgress(((taskProgress > 0) ? taskProgress : 0));
							}
							if (progressText != null) {
								progressText.setText(Integer.toString((taskProgress > 0) ? taskProgress : 0) + "%");
							}
						}
					});
				}
			}
		};
	}

	// downloads the packs queued in EventMessageDownloadWindow one after another and shows the overall progress
	public void generateGlobalListener(final String nameOfContentPack) {
		// Each finished pack is removed from the queue. When the queue empties and the user is not
		// in a room, completion is shown and the action window opens. Otherwise the next queued
		// pack is started with a fresh listener, which replaces
		// updateListenerForEventMessageWindow, and is removed from the queue.
		updateListenerForEventMessageWindow = new ContentManager.UpdateListener() {
			public void onUpdate(ContentManager.StateTask typeEvent, int progress, String errorMessage) {
				if(typeEvent == ContentManager.StateTask.FINISHED_OK) {
					state = ContentManager.StateTask.FINISHED_OK;
					ContentManager.getInstance().removeListenerDTask(nameOfContentPack, this);
					// Removes by name (the String overload), not by index.
					EventMessageDownloadWindow.nameOfAllPacksToDownload.remove(nameOfContentPack);
					if (EventMessageDownloadWindow.nameOfAllPacksToDownload.size() == 0) {
						if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
							LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (progressText != null) {
										progressText.setText(Lang.text("download_complete.title0"));
									}
									if (scaleProgress != null) {
										scaleProgress.setProgress(100);
									}
									GameEvents.dispatchEvent(GameEvents.Events.FULL_GRAPHICS_PACK);
									EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), EventMessageData.this);
								}
							});
						}
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					} else {
						// The reset is posted to the UI thread, so it runs after progress
						// runnables already queued there.
						LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
							public void run() {
								prev_progress = 0;
							}
						});
						if (EventMessageDownloadWindow.nameOfAllPacksToDownload.size() != 0) {
							ContentManager.getInstance().addBundle(EventMessageDownloadWindow.nameOfAllPacksToDownload.get(0));
							generateGlobalListener(EventMessageDownloadWindow.nameOfAllPacksToDownload.get(0));
							ContentManager.getInstance().setListenerDTask(EventMessageDownloadWindow.nameOfAllPacksToDownload.get(0),
									updateListenerForEventMessageWindow);
							EventMessageDownloadWindow.nameOfAllPacksToDownload.remove(0);
						}
					}
				} else if(typeEvent == ContentManager.StateTask.FINISHED_ERROR) {
					// An error clears the queue and the shared counters, so the rest of the batch
					// does not start.
					state = ContentManager.StateTask.FINISHED_ERROR;
					LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (progressText != null) {
								progressText.setText(Lang.text("error_header"));
							}
						}
					});
					EventMessageDownloadWindow.progress = 0;
					prev_progress = 0;
					EventMessageDownloadWindow.numOfPacksToDownload = 0;
					EventMessageDownloadWindow.nameOfAllPacksToDownload.clear();
					updateListenerForEventMessageWindow = null;
					ContentManager.getInstance().removeListenerDTask(nameOfContentPack, this);
					GameEvents.dispatchEvent(GameEvents.Events.FULL_GRAPHICS_PACK);
				} else {
					// EventMessageDownloadWindow.progress sums per-pack percentages, and dividing
					// by numOfPacksToDownload gives the overall figure. Example: with 3 packs, the
					// first at 100 and the second at 40 sum to 140, shown as 46%. A step from 30
					// to 40 adds 10. A non-positive report adds nothing.
					state = ContentManager.StateTask.RUNNING;
					final int taskProgress = progress;
					LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (taskProgress != prev_progress) {
								EventMessageDownloadWindow.progress += (taskProgress > 0) ? taskProgress - prev_progress : 0;
								int prog;
								if (EventMessageDownloadWindow.numOfPacksToDownload != 0)
									prog = EventMessageDownloadWindow.progress / EventMessageDownloadWindow.numOfPacksToDownload;
								else
									prog = 0;
								prev_progress = taskProgress;
								if (scaleProgress != null) {
									scaleProgress.setProgress((prog > 0) ? prog : 0);
								}
								if (progressText != null) {
									progressText.setText(Integer.toString((prog > 0) ? prog : 0) + "%");
								}
								GameEvents.dispatchEvent(GameEvents.Events.FULL_GRAPHICS_PACK);
							}
						}
					});
				}
			}
		};
	}




	/**
	 * A singleton that the constructor sets, so get() returns null until one is built.
	 * _allEventMessageList holds every event sorted at load, and checkAvailEventMessages rebuilds
	 * _eventMessageList from it.
	 */
	public static class EventMessageStorage extends AbstractIntKeyStorage<EventMessageData>
	{
		/**
		 * Maps an artefact code to an event id; getIsAvail reads it for crypt buttons.
		 */
		public static HashMap<String, Integer> eventByBossMapObj = new HashMap<String, Integer>();
		private static EventMessageStorage _instance = null;
		public static int EVENT_ZODIAC_ID = 243;
		public static EventMessageStorage get() { return _instance; }
		public static ArrayList<EventMessageData> _eventMessageList = new ArrayList<EventMessageData>();
		public static ArrayList<EventMessageData> _allEventMessageList = new ArrayList<EventMessageData>();
		public static String eventCodes = null;

		public EventMessageStorage()
		{
			super("event_notices");
			_instance = this;
		}
		
		/**
		 * The sort runs at load time, so it reflects the time types as of then.
		 */
		@Override protected void postInit()
		{	
			for(EventMessageData event : all())
			{
				event.postInit();
				if (ContentGroupManager.checkInGroup(ContentGroupItem.EVENT,event.id)) {
				    event.blockContentGroup = true;
				}
			}

			_allEventMessageList.addAll(all());
			Collections.sort(_allEventMessageList, new CompareEvents());
		}
		
		/**
		 * A "movie" code is stored as "month" with the MOVIE type. The competition type is applied
		 * only after id is read, because it depends on the id.
		 */
		@Override
		protected EventMessageData fillData(NodeCursor cursor) throws Exception
		{
			EventMessageData obj = new EventMessageData();

			obj.title = cursor.getString("title");
			obj.message = cursor.getString("text");
			obj.icon = cursor.getString("icon");
			obj.icon2 = cursor.getString("icon2");
			obj.header = cursor.getString("header");
			obj.buttons = cursor.getString("buttons");

			obj.timeStart = cursor.getLong("time_start");
			obj.timeEnd = cursor.getLong("time_end");

			obj.code = cursor.getString("code");
			if( obj.code.equals("movie") ){
				obj.code = "month";
				obj.specialType = MOVIE;
			}else if( obj.code.equals("month") ){
				obj.specialType = ORDINARY;
			}

			obj.minLvl = cursor.getInt("level_min");
			obj.maxLvl = cursor.getInt("level_max");

			obj.minLvlEnlight = cursor.getInt("level_min_enlightenment");
			obj.maxLvlEnlight = cursor.getInt("level_max_enlightenment");

			obj.flags = cursor.getInt("flags");
			
			obj.bonusId = cursor.getInt("bonus_id");
			obj.bonusArtikulId = cursor.getInt("bonus_artikul_id");
			obj.blockArtikulId = cursor.getInt("block_artikul_id");
			obj.dependArtikulId = cursor.getInt("depend_artikul_id");

            obj.showFinQuestId = cursor.getInt("show_fin_quest_id");
			obj.eventShowTime = cursor.getLong("event_show_time");

			obj.nextWndEventId = cursor.getInt("next_event_id");

			obj.id = cursor.getInt("id");

			obj.floorId = cursor.getInt("floor_id");

			if (FBCompetition.isCompetitionEvent(obj.id))
				obj.specialType = EventMessageData.SPEC_TYPE_FB_COMPETITION;

			return obj;
		}
		
		/**
		 * A linear scan of all events, with null when none matches; get() must already be set.
		 */
		public static EventMessageData getEvent(int id){
			EventMessageData evtMessage = null;
            Iterator<EventMessageData> iterator = EventMessageStorage.get().all().iterator();
            while (iterator.hasNext()) {
                evtMessage = iterator.next();
                if (evtMessage.id == id)
                    return evtMessage;
            }
			return null;
		}

		public static EventMessageData getEventForDownloadAll() {
			EventMessageData evtMessage = null;
			Iterator<EventMessageData> iterator = EventMessageStorage.get().all().iterator();
			while (iterator.hasNext()) {
				evtMessage = iterator.next();
				if (evtMessage.code.equals(CODE_LOAD_ALL))
					return evtMessage;
			}
			return null;
		}

		/**
		 * The new list is built first and then swapped in, so readers never see a half-built list.
		 * It keeps the sorted order and may shift event times through getIsAvail.
		 */
		public static void checkAvailEventMessages()
		{
			ArrayList<EventMessageData> _tempEventMessageList = new ArrayList<EventMessageData>();
			Iterator<EventMessageData> iterator = _allEventMessageList.iterator();
			while (iterator.hasNext()) {
				EventMessageData eventMessageItem = iterator.next();
				if (eventMessageItem.getIsAvail())
					_tempEventMessageList.add(eventMessageItem);
			}
			_eventMessageList = _tempEventMessageList;
		}
		
		/**
		 * True only when eventCodes is set and contains code as a substring, so "ads" also matches
		 * inside "bads".
		 */
		public static boolean checkEventCode(String code){
			return (eventCodes == null || (eventCodes != null && eventCodes.indexOf(code) == -1)) ? false : true;
		}
		/**
		 * Rebuilds the visible list as a side effect, then scans all events, calling getIsAvail
		 * again. It returns the event with this id only when it is available, otherwise null.
		 */
		public static EventMessageData searchForEventMessageData(int _eventID){
			checkAvailEventMessages();
			EventMessageData EMD = null;
			for(Iterator<EventMessageData> it = _allEventMessageList.iterator(); it.hasNext();) {
				EMD = it.next();
				if(EMD.getIsAvail() && EMD.id == _eventID) return EMD;
				else EMD = null;
			}
			return EMD;
		}

		/**
		 * Running events (UNTIL_END) sort first, with the latest start first. Within any other
		 * shared type the earliest start comes first. Two different non-running types are ordered
		 * by type value. The type depends on the current time, so the order holds only as of the sort.
		 */
		class CompareEvents implements Comparator<EventMessageData>{
			@Override
			public int compare( EventMessageData a, EventMessageData b ){
				// getTimeLeftType reads the clock on each call, so a compare made as a boundary
				// passes can see different types.
				if(a.getTimeLeftType() == b.getTimeLeftType()){
					if(a.getTimeLeftType() == EVENT_TIME_UNTIL_END){
						if(a.timeStart > b.timeStart)
							return -1;
						else if(a.timeStart < b.timeStart)
							return 1;
						else
							return 0;
					}else{
						if(a.timeStart > b.timeStart)
							return 1;
						else if(a.timeStart < b.timeStart)
							return -1;
						else
							return 0;
					}
				}else if(a.getTimeLeftType() == EVENT_TIME_UNTIL_END){
					return -1;
				}else if(b.getTimeLeftType() == EVENT_TIME_UNTIL_END){
					return 1;
				}else{
					// Example: UNTIL_START (1) against NO_TIME (4) gives -1, so events not yet
					// started precede ended ones, and ended ones precede events with no end.
					return (a.getTimeLeftType() < b.getTimeLeftType()) ? -1 : 1;
				}
			}
		}
	}
	
}
