/*
 * Keeps one lazily created instance holding every AnimationPool made through createPool. The pools
 * stay referenced until removePool or removeAll drops them.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.ui.animation.AnimationPool;

import java.util.ArrayList;

public class UIAnimationManager {

	private static UIAnimationManager instance = null;

	private ArrayList<AnimationPool> pools;

	private UIAnimationManager() {
		pools = new ArrayList<AnimationPool>();
	}

	/**
	 * Creates the instance on the first call, and each static method goes through here.
	 */
	public static UIAnimationManager getInstnce() {
		if (instance == null)
			instance = new UIAnimationManager();
		return instance;
	}

	public static AnimationPool createPool(AnimationPool.PoolType type) {
		AnimationPool pool = new AnimationPool(type);
		getInstnce().pools.add(pool);
		return pool;
	}

	public static void removePool(AnimationPool pool) {
		getInstnce().pools.remove(pool);
	}

	public static void removeAll() {
		getInstnce().pools.clear();
	}
}
