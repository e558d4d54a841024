/*
 * A "ROOM_OPEN" condition that holds while the user owns the given room, checked through
 * RoomDataStorage.getUserRoom. It records its state at construction and listens for
 * UPDATE_USER_ROOMS. Icon and text come from the room's data, with fallbacks when the id is
 * unknown.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.EventTermsData;

/**
 * Room opened condition
 */
public class RoomOpenedCondition extends ConditionData
{
    //---
    // Private fields
    private int _roomID = -1;


    //---
    // Public constructors
    public RoomOpenedCondition(String text, int sort, int roomID)
    {
        super("ROOM_OPEN", text, sort);
        _roomID = roomID;
        // Records the state before any event arrives, so later changes can be compared with it.
        _prevStatus = isSatisfied();
	    GameEvents.addListener(GameEvents.Events.UPDATE_USER_ROOMS, this);
    }


    //---
    // Public methods
	    public static ConditionData constructFrom(EventTermsData data) {
	        // value1 of the event terms is taken as the room id.
	        return new RoomOpenedCondition(data.text, data.sort_val, data.value1);
	    }

    //---
    // Public interface methods
    @Override
    public Boolean isSatisfied()
    {
        UserRoomData userRoomData = RoomDataStorage.getUserRoom(_roomID);

        return userRoomData != null;
    }

    @Override
    public String getIconName()
    {
        RoomData roomData = RoomDataStorage.getRoom(_roomID);
        // An unknown room id falls back to the superclass icon.
        return roomData != null ? roomData.getFullSquareIconName() : super.getIconName();
    }


    //---
    // Protected methods
    @Override
    protected String getTextToken()
    {
        RoomData roomData = RoomDataStorage.getRoom(_roomID);
        // An unknown room id gives empty text.
        return roomData != null ? roomData.title : "";
    }
}
