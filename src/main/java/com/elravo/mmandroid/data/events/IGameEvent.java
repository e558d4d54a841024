/*
 * The callback that GameEvents calls with each dispatched event type this listener registered for.
 */
package com.elravo.mmandroid.data.events;

public interface IGameEvent {
	void onGameEvent(GameEvents.Events eventType);
}
