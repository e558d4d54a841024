/*
 * Builds one bouncing arrow image that points at a tutorial target view. The constructor picks the
 * animation resource for the arrow direction. It also computes the arrow's top-left offset from
 * the target's location and size plus the tutorial root margins, and applies that offset as the
 * image's layout margins. startArrowAnimation plays the animation and starts it again each time it
 * ends. stopArrowAnimation detaches the listener, clears the animation and drops the reference to
 * it.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elravo.mmandroid.R;

public class TutorArrowView extends LinearLayout {

    private Context context;
    private ImageView view;

    /**
     * Arrow size in pixels before scaling, so with scale 1 the image is 58 by 58. setArrowType
     * uses these unscaled values for centering, while initLayoutParams multiplies them by scale.
     */
    int width = 58;
    int height =58;
    float scale = 1f;
    /**
     * Gap in pixels between the arrow and the target's edge.
     */
    int margin = 3;
    private int x;
    private int y;

    private Animation anim;

    private TutorTargetView target;
    private TutorialParams.Arrow arrowType;

    public TutorArrowView(Context context, TutorTargetView target, TutorialParams.Arrow arrowType) {
        super(context);

        this.context = context;
        this.target = target;
        this.arrowType = arrowType;

        view = new ImageView(context);

        // Must run before initLayoutParams, because it fills x and y, which become the image's
        // left and top margins.
        setArrowType();
        initLayoutParams();

        addView(view);
    }

    private void initLayoutParams() {
        LayoutParams lp = new LayoutParams(Math.round(width * scale), Math.round(height * scale));
        lp.setMargins(x, y, 0, 0);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(lp);
    }

    private void setArrowType() {
        switch(arrowType) {
            case DOWN:
                anim = AnimationUtils.loadAnimation(context, R.anim.tutorial_arrow_down);
                // Centers the arrow horizontally on the target and places it above the target.
                // Example with zero root margins and a target at x 100 with width 80: 100 - 29 +
                // 40 gives x 111.
                x = (int) (TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() - width * 0.5 + target.getWidth() / 2);
                y = TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() - height - margin;
                break;
            case UP:
                anim = AnimationUtils.loadAnimation(context, R.anim.tutorial_arrow_up);
                x = (int) (TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() - width * 0.5 + target.getWidth() / 2);
                y = TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() + target.getHeight() + margin;
                break;
            case LEFT:
                anim = AnimationUtils.loadAnimation(context, R.anim.tutorial_arrow_left);
                // The arrow sits to the right of the target, pointing back at it, and is centered
                // vertically on it.
                x = TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() + target.getWidth() + margin;
                y = (int) (TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() - height * 0.5 + target.getHeight() / 2);
                break;
            case RIGHT:
                anim = AnimationUtils.loadAnimation(context, R.anim.tutorial_arrow_right);
                // The arrow sits to the left of the target, with its right edge margin pixels from
                // the target's left edge.
                x = TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() - width - margin;
                y = (int) (TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() - height * 0.5 + target.getHeight() / 2);
                break;
        }
        anim.setRepeatCount(1000);
        anim.setRepeatMode(-1);
    }

    public void startArrowAnimation() {
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starting again on each end keeps the arrow bouncing past the fixed repeat count
                // set in setArrowType.
                startAnimation(anim);
            }
        });
        startAnimation(anim);
    }

    public void stopArrowAnimation() {
        // Removing the listener first means no end callback can start the animation again once it
        // is cleared.
        anim.setAnimationListener(null);
        clearAnimation();
        anim = null;
    }
}
