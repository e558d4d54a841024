/*
 * Builds one tutorial highlight from three parts: a target wrapping a view or rectangle, a hole
 * image around it, and an animated arrow pointing at it. All three are then added to a container.
 * The target must be built first because the hole and the arrow both take it. A single arrow is
 * shared by all instances and reused while it belongs to the current activity.
 */
package com.elravo.mmandroid.components.tutorial;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.data.LiquidStorage;

public class TutorPurpose {

    private int targetId;
    /**
     * Shared across instances; each new purpose re-aims it at its own target and restarts its
     * animation.
     */
    private static TutorArrowAnimationView arrow;
    public TutorTargetView target;
    public TutorHoleView hole;

    public TutorPurpose(Object parent, int targetId, TutorialParams.Arrow arrowType){
        this.targetId = targetId;
        initTutorTarget(parent);
        initTutorHole();
        initTutorArrow(arrowType);
    }

    /**
     * A parent that is neither null nor a View must be a Rect, otherwise the cast throws
     * ClassCastException.
     */
    private void initTutorTarget(Object parent){
        if(parent == null) target = new TutorTargetView(parent);
        else if(parent instanceof View) target = new TutorTargetView((View) parent);
        else target = new TutorTargetView((Rect) parent);
    }

    private void initTutorHole(){
        hole = new TutorHoleView(LiquidStorage.getCurrentActivity(), target,  TutorialParams.PATH_TO_HOLE_IMAGE, TutorialParams.SCALE_FOR_HOLE, targetId);
    }

    private void initTutorArrow(TutorialParams.Arrow arrowId){
        if(arrow == null || arrow.getContext() != LiquidStorage.getCurrentActivity()) arrow = new TutorArrowAnimationView(LiquidStorage.getCurrentActivity());
        arrow.initArrow(target, arrowId);
        arrow.playAnimation();
    }

    public void startAnimation(){
    }

    public void stopAnimation(){
    }

    public void addToDisplay(ViewGroup container){
        container.addView(hole);
        // The shared arrow may already be attached by an earlier purpose, and adding a view that
        // has a parent throws, so the arrow is added only when it has none.
        if(arrow.getParent() == null) container.addView(arrow);
    }

    public boolean isToucheablePurpose(){
        return TutorialParams.isToucheableTarget(targetId);
    }
}
