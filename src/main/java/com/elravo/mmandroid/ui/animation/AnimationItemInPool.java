package com.elravo.mmandroid.ui.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Allow to run single animation or Animation reflective to AnimationPool
 * with Listener
 * @see AnimationPool AnimationPool for detailed info
 *
 */
public class AnimationItemInPool {

    /** animation-view pair */
    private View view;
    private Animation anim;
    private int duration;
    private AnimType animType;

    private Animation.AnimationListener listener;

    /**
     * AnimationItemInPool contructor
     * @param view animated view
     * @param anim animation
     * @param duration animation duration
     * @param animType simple animation type to set view state by default
     *                 or {@link AnimType animType.NONE} for Listener implementation
     * @param listener animation listener (if null, a simple listener is chosen by animType)
     */
    public AnimationItemInPool(View view, Animation anim, int duration, AnimType animType, Animation.AnimationListener listener) {
        this.view = view;
        this.anim = anim;
        this.duration = duration;
        this.animType = animType;
        // Without a listener, SIMPLE_VISIBLE and SIMPLE_INVISIBLE get one that sets the view state
        // on end. NONE leaves listener null, so a NONE item must be given a listener before a pool
        // can chain it.
        if (listener == null) {
            setSimpleListenerByAnimType();
        }
        else {
            this.listener = listener;
        }
        this.anim.setAnimationListener(this.listener);
        this.anim.setDuration(duration);
    }

    /** Play single animation **/
    public void play() {
        // NONE items run only while the view is visible. Typed items run whatever the visibility,
        // as their listener sets it on end.
        if (animType == AnimType.NONE && view.getVisibility() == View.VISIBLE)
            play(null, false);
        else if (animType != AnimType.NONE)
            play(null, false);
    }

    /**
     * Play this animation
	 * the method can run a single animation and animation as
     * an element of AnimationPool
	 * @param changeIndex if true we index in animation pool and go to next item of it
     * if false -> just run animation
     */
    public void play(final AnimationPool pool, boolean changeIndex) {
        if (changeIndex) {
            // Wraps the item listener so the pool advances on end. The wrapper stays set on anim,
            // so a later plain play() of this item also advances the pool.
            this.anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    listener.onAnimationStart(animation);
                }

                public void onAnimationRepeat(Animation animation) {
                    listener.onAnimationRepeat(animation);
                }

                public void onAnimationEnd(Animation animation) {

                    listener.onAnimationEnd(animation);
                    // getNext moves the pool index forward; null means this was the last item.
                    AnimationItemInPool curItemInPool = pool.getNext();
                    if (null == curItemInPool) {
                        // Reset comes before onPlayEnd so a listener may call playPool again from
                        // onPoolPlayEnd.
                        pool.reset();
                        pool.onPlayEnd();
                    }
                    else {
                        curItemInPool.play(pool, true);
                    }

                }
            });
            // With a null view nothing starts and onAnimationEnd never fires, so the pool stays
            // marked playing until reset().
            if (view != null) {
                view.startAnimation(anim);
            }
        }
        else {
            if (view != null) { view.startAnimation(anim); }
        }
    }

    /**
     * Set simple listener by animation type
     * SIMPLE_VISIBLE - set visable after animation
     * SIMPLE_INVISIBLE - set invisable after animation
     */
    private void setSimpleListenerByAnimType() {
        switch (animType) {
            case SIMPLE_VISIBLE :
                listener = new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) { }

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                    }
                };
                break;
            case SIMPLE_INVISIBLE :
                listener = new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) { }

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation) {
                        if (view != null)
                            view.setVisibility(View.INVISIBLE);
                    }
                };
                break;
            default :

                break;
        }
    }

    public enum AnimType {
        NONE,
		SIMPLE_VISIBLE,
        SIMPLE_INVISIBLE
    }
}
