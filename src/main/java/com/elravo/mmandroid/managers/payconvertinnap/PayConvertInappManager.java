/*
 * Decides whether a paid-offer event may be shown and keeps its progress in persistent user skill
 * records: the current event id, its start time, and the id last opened. isAvailableEvent looks up
 * the offer's in-app product and caches that product's active time in the singleton. It then
 * starts, keeps or retires the event by comparing ids and times. isTimeOut, isPause and
 * getEventTimeSecondsRemain read that cached time, so isAvailableEvent must run before them.
 * checkEventShow opens the offer window through isAvailableEvent, and eventsStop switches the
 * feature off by storing STOP.
 */
package com.elravo.mmandroid.managers.payconvertinnap;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.utils.MiscFuncs;

public class PayConvertInappManager {
	/**
	 * Stored as the event id to switch the feature off; isAvailableEvent and checkEventShow both
	 * test for it.
	 */
	private static int STOP = -100;
	private static PayConvertInappManager instance = null;
	/**
	 * Copied from the product by the latest isAvailableEvent call; 0 until then.
	 */
	private long eventActiveTime = 0;
	
	public static PayConvertInappManager get() {
		if (instance == null)
			instance = new PayConvertInappManager();
		
		return instance;
	}
	
	private PayConvertInappManager() {}
	
	public int getEventTimeDelay() {
		return 24*3600;
	}
	
	private static final String SKILL_PAY_CONVERT_EVENT_ID = "SKILL_PAY_CONVERT_EVENT_ID";
	private static final String SKILL_PAY_CONVERT_EVENT_START = "SKILL_PAY_CONVERT_EVENT_START";
	private static final String SKILL_PAY_EVENT_ON_LEVEL_UP = "SKILL_PAY_EVENT_ON_LEVEL_UP";
	
	public void eventsStop() {
		UserSkillData.UserSkillStorage.get().saveSkill(SKILL_PAY_CONVERT_EVENT_ID, STOP);
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
	}
	
	private void eventStart(int eventId) {
		UserSkillData.UserSkillStorage.get().saveSkill(SKILL_PAY_CONVERT_EVENT_ID, eventId);
		// Every span computed below is measured from this start time.
		UserSkillData.UserSkillStorage.get().saveSkill(SKILL_PAY_CONVERT_EVENT_START, MiscFuncs.getSystemTime());
	}

	public boolean isAvailableEvent(EventMessageData eventData) {
		// The localized message must contain "#items#"; the text after the first marker, up to any
		// next one, is the product key.
		String innapNameString = Lang.text(eventData.message).split("#items#")[1];
		InAppPurchaseData iapd = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(innapNameString);
		if (iapd == null) {
			return false;
		} else {
			eventActiveTime = iapd.activeTime;
		}

		UserSkillData eventUD = UserSkillData.UserSkillStorage.get().getSkill(SKILL_PAY_CONVERT_EVENT_ID);
		if (eventUD == null) {
			// No event stored yet: the first one checked becomes current and starts now.
			eventStart(eventData.id);
			return true;
		} else {
			if (eventUD.value == STOP) return false;
		}
		
		boolean isOut = false;
		
		if (UserSkillData.UserSkillStorage.get().getSkillValue(SKILL_PAY_CONVERT_EVENT_START) == -1) {
			isOut = true;
		}
		
		if (!isOut) {
			isOut = isTimeOut(eventData);
			
			if (isOut) {
				// Set to -1 so later calls treat the cycle as over without checking the time
				// again.
				UserSkillData.UserSkillStorage.get().saveSkill(SKILL_PAY_CONVERT_EVENT_START, -1L);
			}
		}
		
		if (eventUD.value == eventData.id) {
			if (isOut) return false;
			
			// Example with active 3600, pause 7200 and start 1000: the offer shows until 4600, is
			// hidden until 11800, then shows again until 15400, after which isTimeOut holds.
			return !isPause(eventData);
		} else if (eventData.id > eventUD.value) {
			// a newer event replaces the current one only after its cycle has ended
			if (isOut) eventStart(eventData.id);
			
			return false;
		}
		
		return false;
	}
	
	public boolean checkEventShow() {
		int eventWasShow = 0;
		if (UserSkillData.UserSkillStorage.get().getSkill(SKILL_PAY_EVENT_ON_LEVEL_UP) != null) {
			eventWasShow = (int)UserSkillData.UserSkillStorage.get().getSkill(SKILL_PAY_EVENT_ON_LEVEL_UP).value;
		}
		
		UserSkillData eventUD = UserSkillData.UserSkillStorage.get().getSkill(SKILL_PAY_CONVERT_EVENT_ID);
		// Skips an event this method has already opened, so the same event is not opened twice in
		// a row.
		if (eventUD != null && eventUD.value != STOP && eventUD.value != eventWasShow) {
			int eventId = (int)eventUD.value;
			EventMessageData emData = EventMessageData.EventMessageStorage.getEvent(eventId);
			if (isAvailableEvent(emData)) {
				UserSkillData.UserSkillStorage.get().saveSkill(SKILL_PAY_EVENT_ON_LEVEL_UP, eventId);
				EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getActivity(), emData);
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isTimeOut(EventMessageData eventData) {
		long sysTime = MiscFuncs.getSystemTime();
		long pause 	 = eventData.eventShowTime;
		long active  = eventActiveTime;
		long start   = UserSkillData.UserSkillStorage.get().getSkillValue(SKILL_PAY_CONVERT_EVENT_START);
		
		// Ends after the first active span, the pause and a second active span.
		return sysTime > start + active * 2 + pause;
	}
	
	private boolean isPause(EventMessageData eventData) {
		long sysTime = MiscFuncs.getSystemTime();
		long pause 	 = eventData.eventShowTime;
		long active  = eventActiveTime;
		long start   = UserSkillData.UserSkillStorage.get().getSkillValue(SKILL_PAY_CONVERT_EVENT_START);
		
		return (sysTime > start + active) && (sysTime < start + active + pause);
	}
	
	public long getEventTimeStart() {
		UserSkillData ud = UserSkillData.UserSkillStorage.get().getSkill(SKILL_PAY_CONVERT_EVENT_START);
		return ( ud != null ) ? ud.value : -1;
	}
	
	public long getEventTimeSecondsRemain(EventMessageData eventData) {
		long sysTime = MiscFuncs.getSystemTime();
		long pause 	 = eventData.eventShowTime;
		long active  = eventActiveTime;
		long start   = getEventTimeStart();
		long remain;
		
		if (sysTime > start + active + pause) {
			// After the pause, the count runs to the end of the second span; otherwise it runs to
			// the end of the first, so it goes negative during the pause. With the example above
			// at time 12000, 15400 - 12000 = 3400.
			remain = start + active * 2 + pause - MiscFuncs.getSystemTime();
		} else {
			remain = start + active - MiscFuncs.getSystemTime();
		}
		
		return remain;
	}
}
