/*
 * Base condition for event terms: it holds a type, display text and sort value, and its
 * isSatisfied is false in this class. constructFrom picks a subclass factory by the term's type
 * string and returns null for any other type. On each UPDATE_USER_ROOMS event, checkMyStatus
 * re-evaluates isSatisfied and dispatches STATE_CHANGED_EVENT only when the result differs from
 * the stored one. compareTo and compareFunc both order ascending by sort value.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.EventTermsData;

public class ConditionData implements IGameEvent, Comparable<ConditionData>{

    public static final String ROOM_OPEN = "ROOM_OPEN";
    public static final String QUEST_FIN = "QUEST_FIN";
    public static final String LVL_REACH = "LEVEL";
    public static final String UNKNOWN = "UNKNOWN CONDITION";
    public static final String STATE_CHANGED = "CONDITION STATE CHANGED";

    protected Boolean _prevStatus = false;
    protected int _sortValue = 0;
    protected String _text = "";
    protected String _type = UNKNOWN;

    protected Integer floorId = null;

    public ConditionData(String type, String text, int sort) {
        _type = type;
        _text = text;
        _sortValue = sort;
    }

    public String getText() {
        return _text;
    }

    public int getSortValue() {
        return _sortValue;
    }

    public Boolean isSatisfied() {
        return false;
    }

    public String getIconName() {
        return ArtikulStorage.getArtikul(5087).getFullFileName();
    }

    public void setFloorId(Integer floorId) {
        this.floorId = floorId;
    }

    public String getToolTipText() {
        return _text;
    }

    protected String getTextToken() {
        return "";
    }

    public static ConditionData constructFrom(EventTermsData data) {
        ConditionData retItem = null;
        if(data.type.equals(ROOM_OPEN)) {
            retItem = RoomOpenedCondition.constructFrom(data);
        }
        else if(data.type.equals(QUEST_FIN)) {
            retItem = QuestFinishedCondition.constructFrom(data);
        }
        else if(data.type.equals(LVL_REACH)) {
            retItem = LevelReachedCondition.constructFrom(data);
        }
        return retItem;
    }

    /**
     * Same ordering as compareTo, usable as a comparator: 3 against 5 gives -1, 5 against 3 gives
     * 1, and equal values give 0.
     */
    public static int compareFunc(ConditionData left, ConditionData right) {
        return left.getSortValue() > right.getSortValue() ? 1 : (left.getSortValue() < right.getSortValue() ? -1 : 0);
    }

    protected void checkMyStatus() {
        Boolean newStatus = isSatisfied();
        // _prevStatus starts false, so a condition already satisfied fires one event on the first
        // room update, and the new value is stored before dispatch.
        if(_prevStatus != newStatus) {
            _prevStatus = newStatus;
            GameEvents.dispatchEvent(GameEvents.Events.STATE_CHANGED_EVENT);
        }
    }

    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if(eventType == GameEvents.Events.UPDATE_USER_ROOMS) {
            checkMyStatus();
        }
    }

    @Override
    public int compareTo(ConditionData otherConditionData) {
        return this.getSortValue() > otherConditionData.getSortValue() ? 1 : (this.getSortValue() < otherConditionData.getSortValue() ? -1 : 0);
    }

}
