/*
 * Shows one condition as a slot in an action window. It needs 1 and counts 1 done when the
 * condition is satisfied, otherwise 0, and displays "1/1" or "0/1". On each STATE_CHANGED game
 * event it re-reads the condition, refreshes that text, and calls the optional callback so the
 * owning window can react.
 */
package com.elravo.mmandroid.components;

import android.content.Context;

import com.elravo.mmandroid.data.ConditionData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;

/**
 *
 * Condition item for action messages
 *
 */

public class EventMessageWindowConditionItem extends EventMessageWindowItem implements IGameEvent
{
	/**
	 * May be null; onGameEvent checks before calling it.
	 */
	protected EventMessageArtefactWindow.OnStateChangedCallback _onConditionStateChanged = null;

	//Artefact/condition data
	protected ConditionData _condition;

	public EventMessageWindowConditionItem(Context context, ConditionData newCond,Integer floorId,
	                                       EventMessageArtefactWindow.OnStateChangedCallback onStateChanged)
	{

		super(context);

		_onConditionStateChanged = onStateChanged;

		_condition = newCond;
		//Setup image
		initClip("GraphActionItemSlotcopy",_condition.getIconName());
		//Setup text

		_condition.setFloorId(floorId);
		// Passing false for both flags hides both button layouts, so the slot shows only the icon
		// and counter.
		updateButtons(false, false, null);
		updateIconText(_condition.isSatisfied() ? "1/1" : "0/1");

		// The item subscribes itself, so each STATE_CHANGED re-evaluates the condition and updates
		// the counter.
		GameEvents.addListener(GameEvents.Events.STATE_CHANGED, this);
	}

	@Override
	public int getNeedValue()
	{
		return 1;
	}

	@Override
	public int getDoneValue()
	{
		return _condition.isSatisfied() ? 1 : 0;
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.STATE_CHANGED){
			updateIconText(_condition.isSatisfied() ? "1/1" : "0/1");
			if (_onConditionStateChanged!=null) _onConditionStateChanged.onStateChanged();
		}
	}
}
