package com.elravo.mmandroid.ui.animation;

import java.util.ArrayList;

/**
 * AnimationPool
 */
public class AnimationPool {

    private ArrayList<AnimationItemInPool> items;
    /**
     * Position of the item now playing in EACH_OTHER mode; 0 after reset.
     */
    private int index;
    private PoolType type;
    private boolean playing;
    private AnimationPoolListener listener;

    public AnimationPool(PoolType type) {
        items = new ArrayList<AnimationItemInPool>();
        index = 0;
        playing = false;
        this.type = type;
    }

    public AnimationItemInPool getNext() {

        // Pre-increments. With 3 items and index 0, calls return items 1, then 2, then null,
        // leaving index at 3 until reset.
        if (++index < items.size())
            return items.get(index);

        return null;

    }

    public void addToPool(AnimationItemInPool animationItem) {
        items.add(animationItem);
    }
    public void setAnimationPoolListener(AnimationPoolListener listener) {
        this.listener = listener;
    }

    public interface AnimationPoolListener {
        public void onPoolPlayStart();
        public void onPoolPlayEnd();
    }


    public void onPlayStart() {
        if (listener != null)
            listener.onPoolPlayStart();
    }
    public void onPlayEnd() {
        if (listener != null)
            listener.onPoolPlayEnd();
    }

    /**
     * Run animation pool with current type
     * - one another
     * - all in parallel
     * @return true if it's possible to run (this pool isn't already playing)
     * false - double launch protection
     */
    public boolean playPool() {

        if (playing)
            return false;

        playing = true;
        onPlayStart();
        if (type == PoolType.PARALLEL) {
            playParallelPool();
        }
        else if (type == PoolType.EACH_OTHER) {
            playEachOtherPool();
        }

        return true;

    }

    /** Reset pool after compleating or somewhere before **/
    public void reset() {
        playing = false;
        index = 0;
    }

    /** Run each animation of pool */
    private void playParallelPool() {
        for (AnimationItemInPool item : items) {
            item.play();
        }

        // Fires right after the items start, not when they finish. Here reset follows onPlayEnd,
        // so playPool called from onPoolPlayEnd returns false.
        onPlayEnd();
        reset();
    }

    /** Run pool animations one another, track by index, and reset after compleating **/
    private void playEachOtherPool() {
        // Needs at least one item. An empty pool throws IndexOutOfBoundsException here with
        // playing already true.
        items.get(0).play(this, true);


    }

    public enum PoolType {
        PARALLEL,
        EACH_OTHER
    }
}
