/*
 * Looks up event notices by id: one message comes from its storage singleton, and the artikul and
 * bonus rows are listed through each storage's index on the notice id.
 */
package com.elravo.mmandroid.commands.serverlogic;

import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.EventNoticeBonusesData;

import java.util.Collection;

public class Event {
	
  public static EventMessageData event_notice_get(int messageId){
    return EventMessageData.EventMessageStorage.get().getData(messageId);
  }
  
  public static Collection<EventNoticeArtikulsData> event_notice_artikul_list(int event_notice_id){
  	return EventNoticeArtikulsData.EventNoticeArtikulsStorage.get().listByIndex(event_notice_id);
  }
  
  public static Collection<EventNoticeBonusesData> event_notice_bonus_list(int event_notice_id){
  	return EventNoticeBonusesData.EventNoticeBonusesStorage.get().listByIndex(event_notice_id);
  }
}
