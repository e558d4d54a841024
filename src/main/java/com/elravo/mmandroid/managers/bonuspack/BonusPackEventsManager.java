/*
 * Decides whether a bonus-pack offer message may be shown, keeping its state in two persisted user
 * skill values. The first is the id of the current event, or STOP once offers are turned off. The
 * second is that event's start time, or -1 once its show window has passed. An event is shown only
 * while it is the current one and its window is open. A newer event replaces the current one only
 * after the current window has expired, and it is shown from the next check on.
 */
package com.elravo.mmandroid.managers.bonuspack;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dataex.UserSkillData.UserSkillStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

public class BonusPackEventsManager 
{
	private static BonusPackEventsManager instance = null;
	private final static String SKILL_BONUS_PACK_EVENT_ID			= "SKILL_BONUS_PACK_EVENT_ID";
	private final static String SKILL_BONUS_PACK_EVENT_START		= "SKILL_BONUS_PACK_EVENT_START";
	
	/**
	 * Sentinel stored as the event id once eventsStop runs; isAvailableEvent then rejects every
	 * event.
	 */
	private static int STOP = -100;
	
	private BonusPackEventsManager()
	{
		
	}
	
	
	
	public static BonusPackEventsManager get()
	{
		if (instance == null)
		{
			instance = new BonusPackEventsManager();
		}
		return instance;
	}
	
	public void eventsStop() 
	{
		UserSkillStorage.get().saveSkill(SKILL_BONUS_PACK_EVENT_ID, STOP);
	}
	
	private void eventStart(int id)
	{
		UserSkillStorage.get().saveSkill(SKILL_BONUS_PACK_EVENT_ID, id);
		// The start time is taken now, so the show window counts from the moment the event is
		// accepted.
		UserSkillStorage.get().saveSkill(SKILL_BONUS_PACK_EVENT_START, MiscFuncs.getSystemTime());
	}
	
	public boolean isAvailableEvent(EventMessageData eventData)
	{
		//проверка на существование такой покупки в хранилище
		String innapNameString = Lang.text(eventData.message).replace("\n", "").replace("*nobuyallbutton*", "");
		// The message must contain the separator at least once; the text between the first and
		// second separator is the in-app product name.
		innapNameString = (innapNameString.split("#items#"))[1];
		InAppPurchaseData inAppPurchaseData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(innapNameString);
		
		if (inAppPurchaseData == null)
		{
			return false;
		}
		//если уже приходили события
		UserSkillData userEventData = UserSkillStorage.get().getSkill(SKILL_BONUS_PACK_EVENT_ID);
		
		if (userEventData == null)
		{
			// No event has been stored yet: this one becomes current and is shown immediately.
			eventStart(eventData.id.intValue());
			return true;
		}
		
		//если оно выключено
		if (userEventData.value == STOP)
		{
			return false;//значит все, проехали
		}
		
		//если время старта сброшено (-1), считаем что время вышло
		boolean needleCheckTime = false;
		if (UserSkillStorage.get().getSkillValue(SKILL_BONUS_PACK_EVENT_START) == -1)
		{
			needleCheckTime = true;
		}
		
		if (!needleCheckTime)
		{
			// Expiry is recorded as -1 so later calls skip the time check. Example: start 1000,
			// show time 3600, now 4700; since 4700 > 4600, the event has expired.
			needleCheckTime = isTimeOut(eventData);
			if (needleCheckTime)
			{
				UserSkillStorage.get().saveSkill(SKILL_BONUS_PACK_EVENT_START, -1L);
			}
		}
		
		
		
		if (userEventData.value == eventData.id)
		{
			//то проверяем по времени
			//то показываем
			return !needleCheckTime;
		}
		else
		if (eventData.id > userEventData.value)
		{
			//если время вышло, запускаем новое событие, но показывать его сейчас нельзя (оно включится в следующий раз)
			if (needleCheckTime)
			{
				eventStart(eventData.id);
			}
			return false;
		}
		
		
		
		return false;
	}
	
	private boolean isTimeOut(EventMessageData eventData)
	{
		long now = MiscFuncs.getSystemTime();
		long showTime  = eventData.eventShowTime;
		long eventStart = UserSkillStorage.get().getSkillValue(SKILL_BONUS_PACK_EVENT_START);
		
		// The comparison is strictly greater, so at exactly start plus show time the event still
		// counts as live.
		return  now > eventStart + showTime;
	}
	
	public long getEventTimeStart()
	{
		UserSkillData userEventData = UserSkillStorage.get().getSkill(SKILL_BONUS_PACK_EVENT_START);
		
		if (userEventData != null)
		{
			return userEventData.value;
		}
		// Returns -1 both when no start was ever saved and after expiry, and the window treats
		// that value as no timer.
		return -1;
	}

}
