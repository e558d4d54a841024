// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.util.SparseArray;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * The root of an entity tree. Touches reach the registered touch areas first (an area that took
 * a DOWN keeps the rest of the gesture when binding is on), then the scene touch listener.
 */
public class Scene extends Entity {

	private final ArrayList<Runnable> mRunnables = new ArrayList<Runnable>();
	private final CopyOnWriteArrayList<ITouchArea> mTouchAreas = new CopyOnWriteArrayList<ITouchArea>();
	private final SparseArray<ITouchArea> mTouchAreaBindings = new SparseArray<ITouchArea>();
	private IOnSceneTouchListener mOnSceneTouchListener;
	private boolean mTouchAreaBindingEnabled = false;
	private boolean mOnAreaTouchTraversalBackToFront = true;

	public Scene() {
	}

	/** A scene with pLayerCount empty layer entities as its first children. */
	public Scene(final int pLayerCount) {
		for(int i = 0; i < pLayerCount; i++) {
			this.attachChild(new Entity());
		}
	}

	public void postRunnable(final Runnable pRunnable) {
		synchronized(this.mRunnables) {
			this.mRunnables.add(pRunnable);
		}
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		final ArrayList<Runnable> runnables;
		synchronized(this.mRunnables) {
			runnables = new ArrayList<Runnable>(this.mRunnables);
			this.mRunnables.clear();
		}
		for(final Runnable runnable : runnables) {
			runnable.run();
		}
		super.onManagedUpdate(pSecondsElapsed);
	}

	public void registerTouchArea(final ITouchArea pTouchArea) {
		this.mTouchAreas.add(pTouchArea);
	}

	public boolean unregisterTouchArea(final ITouchArea pTouchArea) {
		return this.mTouchAreas.remove(pTouchArea);
	}

	public void clearTouchAreas() {
		this.mTouchAreas.clear();
		this.mTouchAreaBindings.clear();
	}

	public List<ITouchArea> getTouchAreas() {
		return this.mTouchAreas;
	}

	public IOnSceneTouchListener getOnSceneTouchListener() {
		return this.mOnSceneTouchListener;
	}

	public void setOnSceneTouchListener(final IOnSceneTouchListener pOnSceneTouchListener) {
		this.mOnSceneTouchListener = pOnSceneTouchListener;
	}

	public void setTouchAreaBindingEnabled(final boolean pTouchAreaBindingEnabled) {
		this.mTouchAreaBindingEnabled = pTouchAreaBindingEnabled;
		if(!pTouchAreaBindingEnabled) {
			this.mTouchAreaBindings.clear();
		}
	}

	public void setOnAreaTouchTraversalBackToFront() {
		this.mOnAreaTouchTraversalBackToFront = true;
	}

	public void setOnAreaTouchTraversalFrontToBack() {
		this.mOnAreaTouchTraversalBackToFront = false;
	}

	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final int action = pSceneTouchEvent.getAction();
		final boolean isActionDown = pSceneTouchEvent.isActionDown();
		final int pointerID = pSceneTouchEvent.getPointerID();

		if(this.mTouchAreaBindingEnabled && !isActionDown) {
			final ITouchArea boundTouchArea = this.mTouchAreaBindings.get(pointerID);
			if(boundTouchArea != null) {
				if(action == TouchEvent.ACTION_UP || action == TouchEvent.ACTION_CANCEL) {
					this.mTouchAreaBindings.remove(pointerID);
				}
				if(this.onAreaTouchEvent(pSceneTouchEvent, boundTouchArea)) {
					return true;
				}
			}
		}

		final ArrayList<ITouchArea> touchAreas = new ArrayList<ITouchArea>(this.mTouchAreas);
		final int count = touchAreas.size();
		for(int i = 0; i < count; i++) {
			final ITouchArea touchArea = touchAreas.get(this.mOnAreaTouchTraversalBackToFront ? i : count - 1 - i);
			if(touchArea.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()) && this.onAreaTouchEvent(pSceneTouchEvent, touchArea)) {
				if(this.mTouchAreaBindingEnabled && isActionDown) {
					this.mTouchAreaBindings.put(pointerID, touchArea);
				}
				return true;
			}
		}

		if(this.mOnSceneTouchListener != null) {
			return this.mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
		}
		return false;
	}

	private boolean onAreaTouchEvent(final TouchEvent pSceneTouchEvent, final ITouchArea pTouchArea) {
		final float[] local = pTouchArea.convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
		// The touch area's own answer is final here. AndEngine's Scene also passes an unhandled
		// area touch to an area touch listener, and this stub has no such listener.
		return pTouchArea.onAreaTouched(pSceneTouchEvent, local[0], local[1]);
	}

	public static interface ITouchArea {
		public boolean contains(final float pX, final float pY);

		public float[] convertSceneToLocalCoordinates(final float pX, final float pY);

		public float[] convertLocalToSceneCoordinates(final float pX, final float pY);

		public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY);
	}

	public static interface IOnSceneTouchListener {
		public boolean onSceneTouchEvent(final Scene pScene, final TouchEvent pSceneTouchEvent);
	}
}
