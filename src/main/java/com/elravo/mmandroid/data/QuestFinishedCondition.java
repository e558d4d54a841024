/*
 * Room-opening condition that is met once the user's copy of a given quest reaches REWARD or FIN
 * status. It listens for UPDATE_USER_QUESTS events and takes its icon and text from the quest
 * definition, falling back to the base icon or an empty title when the quest is unknown.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.components.roomui.QuestPanelIcon;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.EventTermsData;

public class QuestFinishedCondition extends ConditionData{

	private int _questID = -1;

	public QuestFinishedCondition(String textToken, int sortVal, int questID)
	{
		super("ROOM_OPEN", textToken, sortVal);
		_questID = questID;
		// _questID must be set first, because isSatisfied reads it to take the starting status.
		_prevStatus = isSatisfied();
        GameEvents.addListener(GameEvents.Events.UPDATE_USER_QUESTS, this);
	}

	public static ConditionData constructFrom(EventTermsData tdata) 
	{
		// The event terms' value1 is used as the quest id.
		return new QuestFinishedCondition(tdata.text, tdata.sort_val, tdata.value1);
	}

	@Override
	public Boolean isSatisfied()
	{
		UserQuestData uqd = QuestsStorage.getUserQuest(_questID);
		if (uqd != null && (uqd.status == QuestData.QUEST_STATUS_REWARD || uqd.status == QuestData.QUEST_STATUS_FIN) )
			return true;
		return false;
	}
	@Override
	public String getIconName() {
		QuestData qd = QuestsStorage.getQuest(_questID);
		if (qd != null){
			return QuestPanelIcon.getQuestIconName(qd, true);
		}else{
			return super.getIconName();
		}
	}

    @Override
	protected String getTextToken(){
        QuestData qd = QuestsStorage.getQuest(_questID);
        if (qd != null){
            return qd.title;
        }else{
            return "";
        }
	}


}
