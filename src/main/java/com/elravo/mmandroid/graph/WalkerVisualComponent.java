/*
 * Wraps a walker sprite in a transparent touch box and turns walker events into map animations.
 * onEmerge, onMove, onIdle and onRemove each run the handlers listed for that event type. The
 * defaults installed by getMonster animate the box or icon and call the walker's matching finish
 * method once the modifier ends; idle finishes at once. Footsteps get each move event after the
 * move handler. Pause and unpause take running modifiers off the box and icon and put them back on
 * the update thread, while clicks switch off and on at once.
 */
package com.elravo.mmandroid.graph;

import android.graphics.PointF;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.design.components.WalkerSprite;
import com.elravo.mmandroid.managers.ClickManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.modifier.IModifier;

public class WalkerVisualComponent implements VisualComponent {

	private ClickHandler click;
	private ClickManager clickManager = new ClickManager();
	private FootStepContainer fc;
	public Rectangle mClip;
	/**
	 * Handlers for each event type run in the order they were added. A type has a list only after
	 * addHandler has been called for it.
	 */
	private Map<EventType, List<EventHandler>> handlers = new HashMap<EventType, List<EventHandler>>();

	/**
	 * Cleared by pause and setVisible(false); while false, touches on the box are passed on and
	 * never taken as clicks.
	 */
	public boolean isClickable = true;
	private IEntity atContainer;
	private Scene scene;

	public class WalkerEvent {
		public WalkerEvent(WalkerVisualComponent visualComponent,
				GraphWalker graphWalker, EventType eventType) {
			this.visualComponent = visualComponent;
			this.graphWalker = graphWalker;
			this.eventType = eventType;
		}

		public WalkerVisualComponent visualComponent;
		public GraphWalker graphWalker;
		public EventType eventType;
	}

	public interface EventHandler {
		public void onEvent(WalkerEvent e);
	}

	public interface ClickHandler {
		public void onClick(WalkerVisualComponent c);
	}

	public enum EventType {
		IDLE, MOVE, EMERGE, REMOVE
	}

	/**
	 * Private, so getMonster is the only way to build one, and getMonster also installs handlers
	 * for all four event types.
	 */
	private WalkerVisualComponent(IEntity atContainer, Scene scene, WalkerSprite icon){
		mIcon = icon;
		this.atContainer = atContainer;
		this.scene = scene;
		activity = LiquidStorage.getActivity();
		init();
	}

	private void init() {
		mClip = new Rectangle(0, 0, mIcon.getWidth(), mIcon.getHeight()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float touchX, float touchY) {

				if (click == null) {
					return false;
				}

				if (!isClickable) {
					return false;
				}

				// A touch counts as a click only if it ends, by up or cancel, without the click
				// manager having judged it a drag. Down only records the start and returns false,
				// so the touch is not consumed.
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
					clickManager.updateCurrentParams(pSceneTouchEvent, false);
					return false;
				case TouchEvent.ACTION_CANCEL:
				case TouchEvent.ACTION_UP:
					// a release after dragging is not a click
					if (!clickManager.isMoving) {
						clickHappened();
						return true;
					}
					break;
				case TouchEvent.ACTION_MOVE:
					clickManager.checkRealyMove(pSceneTouchEvent);
					break;
				}
				return false;
			}
		};
		mClip.attachChild(mIcon);

		mClip.setAlpha(0);
		// Offsets of minus half the box size make place() put the box centre on the given point.
		// For example, a 40 by 30 box gets offsets -20 and -15, so placing it at (100, 50) puts
		// its corner at (80, 35).
		mOffsetX = -mClip.getWidth() / 2;
		mOffsetY = -mClip.getHeight() / 2;
		mClip.setPosition(mOffsetX, mOffsetY);
		// The sprite must already carry footsteps, since fc is used here without a check.
		fc = mIcon.fc;
		fc.setWalker(this);
	}

	/**
	 * Clicks stop at once. Running modifiers of the box and the icon are removed on the update
	 * thread, and the store matchers keep each one for unpause.
	 */
	public void pause(){

		isClickable = false;

		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				mClip.unregisterEntityModifiers(storeModifiers);
				mIcon.unregisterEntityModifiers(storeIconModifiers);
			}
		});
	}

	/**
	 * Clicks return at once, while the modifiers that pause kept are registered again on the
	 * update thread.
	 */
	public void unpause(){
		isClickable = true;
		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				registerAgain(mClip, pausedModifiers);
				registerAgain(mIcon, pausedIconModifiers);
			}
		});
	}

	private List<IEntityModifier> pausedModifiers = new LinkedList<IEntityModifier>();

	private List<IEntityModifier> pausedIconModifiers = new LinkedList<IEntityModifier>();

	private IEntityModifier.IEntityModifierMatcher storeModifiers = storeIn(pausedModifiers);

	private IEntityModifier.IEntityModifierMatcher storeIconModifiers = storeIn(pausedIconModifiers);

	// Matches every modifier, keeping it in the list so that unpause() can register it again
	private static IEntityModifier.IEntityModifierMatcher storeIn(final List<IEntityModifier> paused) {
		return new IEntityModifier.IEntityModifierMatcher() {
			@Override
			public boolean matches(IModifier<IEntity> pObject) {
				paused.add((IEntityModifier) pObject);
				return true;
			}
		};
	}

	/**
	 * Registers each kept modifier on the entity in the order it was kept, then clears the list so
	 * the next pause starts empty.
	 */
	private static void registerAgain(IEntity entity, List<IEntityModifier> paused) {
		for (IEntityModifier pEntityModifier : paused) {
			entity.registerEntityModifier(pEntityModifier);
		}
		paused.clear();
	}



	/**
	 * Creates the list for a type on first use. Adding the same handler twice makes it run twice.
	 */
	public void addHandler(EventType e, EventHandler handler){
		if (!handlers.containsKey(e)){
			handlers.put(e,  new LinkedList<EventHandler>());
		}
		handlers.get(e).add(handler);
	}

	private void addDefaultHandlers(){
		addHandler(EventType.EMERGE, defaultEmergeHandler);
		addHandler(EventType.IDLE, defaultIdleHandler);
		addHandler(EventType.MOVE, defaultMoveHandler);
		addHandler(EventType.REMOVE, defaultRemoveHandler);
	}

	public void setClickHandler(ClickHandler c) {
		click = c;
	}

	private void clickHappened() {
		click.onClick(this);
	}

	public WalkerSprite mIcon;
	float mOffsetX;
	float mOffsetY;
	private MapActivity activity;

	/**
	 * Each event method builds a new WalkerEvent for every handler and needs a list for its type,
	 * which getMonster provides for all four.
	 */
	public void onIdle(GraphWalker w) {
		for (EventHandler h : handlers.get(EventType.IDLE)) {
			h.onEvent(new WalkerEvent(this, w, EventType.IDLE));
		}
	}

	public void onMove(PointF from, PointF to, GraphWalker w) {
		for (EventHandler h : handlers.get(EventType.MOVE)) {
			h.onEvent(new WalkerEvent(this, w, EventType.MOVE));
		}

	}

	public void onEmerge(GraphWalker w) {
		for (EventHandler h : handlers.get(EventType.EMERGE)) {
			h.onEvent(new WalkerEvent(this, w, EventType.EMERGE));
		}
	}

	public void onRemove(GraphWalker w) {
		for (EventHandler h : handlers.get(EventType.REMOVE)) {
			h.onEvent(new WalkerEvent(this, w, EventType.REMOVE));
		}
	}

	public void place(PointF to) {
		mClip.setPosition(to.x + mOffsetX, to.y + mOffsetY);
	}

	public void attach() {
		scene.registerTouchArea(mClip);
		mClip.setVisible(true);
		atContainer.attachChild(mClip);
	}

	/**
	 * Touch area removal goes to the UI thread and box removal to the update thread, where
	 * AndEngine expects scene graph changes. The footsteps detach at once on the calling thread.
	 */
	public void detach() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				scene.unregisterTouchArea(mClip);
			}
		});
		fc.detach();
		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				mClip.setVisible(false);
				mClip.detachSelf();
			}
		});
	}

	/**
	 * Hides or shows the box, its clicks and its footsteps together.
	 */
	public void setVisible(boolean pVisible) {
		mClip.setVisible(pVisible);
		isClickable = pVisible;
		fc.setVisible(pVisible);
	}

	/**
	 * Do-nothing defaults: getMonster replaces all four before addDefaultHandlers runs, so a
	 * component from getMonster never runs these.
	 */
	public EventHandler defaultIdleHandler = new EventHandler() {
		@Override
		public void onEvent(WalkerEvent e) {

		}
	};

	public EventHandler defaultMoveHandler = new EventHandler() {
		@Override
		public void onEvent(WalkerEvent e) {

		}
	};

	public EventHandler defaultEmergeHandler = new EventHandler() {
		@Override
		public void onEvent(WalkerEvent e) {

		}
	};

	public EventHandler defaultRemoveHandler = new EventHandler() {
		@Override
		public void onEvent(WalkerEvent e) {

		}
	};

	public static WalkerVisualComponent getMonster(IEntity atContainer,
			final Scene scene, WalkerSprite icon) {

		WalkerVisualComponent monster = new WalkerVisualComponent(atContainer, scene, icon);

		// Fades the icon from alpha 0 to 1 over one second, then reports the emerge as done to the
		// walker.
		monster.defaultEmergeHandler = new EventHandler() {
			public void onEvent(WalkerEvent e) {
				WalkerVisualComponent v = e.visualComponent;
				final GraphWalker w = e.graphWalker;

				float fadeDuration = 1f;

				v.mIcon.setAlpha(0f);
				v.mIcon.registerEntityModifier(new AlphaModifier(fadeDuration,
						0f, 1f, new IEntityModifier.IEntityModifierListener() {
							@Override
							public void onModifierStarted(
									IModifier<IEntity> pModifier, IEntity pItem) {

							}

							@Override
							public void onModifierFinished(
									IModifier<IEntity> pModifier, IEntity pItem) {
								w.finishEmerge();
							}
						}));
			}
		};

		monster.defaultIdleHandler = new EventHandler() {
			public void onEvent(WalkerEvent e) {
				GraphWalker w = e.graphWalker;
				w.finishIdle();
			}
		};

		monster.defaultMoveHandler = new EventHandler() {

			float speed = 0;

			public void onEvent(WalkerEvent e) {
				final WalkerVisualComponent v = e.visualComponent;
				final GraphWalker w = e.graphWalker;

				// The move starts from where the box is now, ignoring the from point passed to
				// onMove, and ends with the box centred on the target node.
				final float fromX = v.mClip.getX();
				final float toX = w.to.position.x + v.mOffsetX;
				final float fromY = v.mClip.getY();
				final float toY = w.to.position.y + v.mOffsetY;
				float duration;

				// speed is picked once per walker
				if (speed == 0) {
					// nextInt(20) gives 0 to 19, so the speed is 20 to 39 units per second, shared
					// by all moves of this one component.
					speed = 20 + new Random().nextInt(20);
				}

				// Duration is straight-line distance over speed: a 90 unit move at speed 30 lasts
				// 3 seconds, and a zero distance gives zero duration.
				float distance = (float) Math.sqrt(Math.pow(fromX - toX, 2) + Math.pow(fromY - toY, 2));
				duration = distance / speed;

				v.mClip.registerEntityModifier(new MoveModifier(duration, fromX,
						toX, fromY, toY, new IEntityModifier.IEntityModifierListener() {
							@Override
							public void onModifierStarted(
									IModifier<IEntity> pModifier, IEntity pItem) {

							}

							@Override
							public void onModifierFinished(
									IModifier<IEntity> pModifier, IEntity pItem) {
								w.finishMove();
							}
						}));
			}
		};

		monster.defaultRemoveHandler = new EventHandler() {
			public void onEvent(WalkerEvent e) {
				final WalkerVisualComponent v = e.visualComponent;
				final GraphWalker w = e.graphWalker;
				float scaleDuration = 1f;

				// Minus the offsets is the box middle, for example (20, 15) for a 40 by 30 box.
				// The icon therefore shrinks from scale 1 to 0 toward its centre over one second
				// before finishRemove is called.
				v.mIcon.setScaleCenter(-v.mOffsetX, -v.mOffsetY);
				v.mIcon.registerEntityModifier(new ScaleModifier(scaleDuration,
						1f, 0f, new IEntityModifier.IEntityModifierListener() {
							@Override
							public void onModifierStarted(
									IModifier<IEntity> pModifier, IEntity pItem) {

							}

							@Override
							public void onModifierFinished(
									IModifier<IEntity> pModifier, IEntity pItem) {
								w.finishRemove();
							}
						}));
			}
		};

		// The defaults go in first, so fc is last in the MOVE list and runs after the move
		// modifier is registered.
		monster.addDefaultHandlers();
		monster.handlers.get(EventType.MOVE).add(monster.fc);

		return monster;
	}

	public void showArrow(){
		mIcon.showArrow();
	}
	public void hideArrow(){
		mIcon.hideArrow();
	}
}
