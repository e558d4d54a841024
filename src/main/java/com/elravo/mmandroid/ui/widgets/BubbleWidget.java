/*
 * Full-screen preloader overlay. The constructor inflates the bubble layout, picks the caption by
 * language and hides the widget. start() shows it, loads the large background, moves the animation
 * group down on short screens and starts three endless rotations. stop() clears those rotations,
 * releases the background and sets the widget GONE. The optional callback is tied only to the
 * bubbles rotation's listener. The static status field is shared by every instance.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;

public class BubbleWidget extends RelativeLayout implements View.OnClickListener {

    /**
     * Both methods are called from the bubbles rotation's listener, so they follow that
     * animation's start and end.
     */
    public interface IAnimateCallback{
        void onStartAnimate();
        void onFinishAnimate();
    }

    public enum STATUS {START_APPLICATION, START_MAP_FROM_ROOM};
    /**
     * Static, so one value is shared by all instances. It starts as START_APPLICATION.
     */
    public static STATUS status = STATUS.START_APPLICATION;

    private View layout    = null;

    private ImageView     arrow       = null;
    private RotateAnimation      rotateArrowAnimation = null;

    private ImageView     bubbles     = null;
    private RotateAnimation      rotateBubblesAnimation = null;

    private ImageView     black       = null;
    private RotateAnimation      rotateBlackAnimation = null;

    private ImageView     back        = null;
    private RotateAnimation      rotateBackAnimation = null;


    private ImageView     bkg         = null;
    private ImageView     tile        = null;

    private ImageView     text        = null;

    public BubbleWidget(Context context)
    {
        super(context);

        this.layout     = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preloader_bubble, this);

        this.arrow      = (ImageView)this.layout.findViewById(R.id.preloader_arrow);
        this.bubbles    = (ImageView)this.layout.findViewById(R.id.preloader_bubbles);
        this.black      = (ImageView)this.layout.findViewById(R.id.preloader_hm);
        this.back       = (ImageView)this.layout.findViewById(R.id.preloader_back);
        this.bkg        = (ImageView)this.layout.findViewById(R.id.preloader_bkg);
        this.tile       = (ImageView)this.layout.findViewById(R.id.preloader_bkg_tile);
        this.text       = (ImageView)this.layout.findViewById(R.id.preloader_img);

        // Lang.code 1 selects the _ru caption drawable; any other code gets the default caption.
        if (Lang.code == 1)
        	this.text.setBackgroundResource(R.drawable.loader_text_ru);
        else {
        	this.text.setBackgroundResource(R.drawable.loader_text);
        }
        
        this.tile.setImageResource(R.drawable.part_bkg);
        // ImageView alpha runs 0 to 255, so 170 is about two-thirds opaque (170/255 ≈ 0.67).
        this.tile.setAlpha(170);

        // The widget stays hidden until start() is called.
        this.setVisibility(View.INVISIBLE);

        // onClick is empty, but registering a listener makes the overlay clickable, so it consumes
        // taps instead of passing them to the views beneath.
        this.setOnClickListener(this);
    }

    /**
     * Does the same as start(IAnimateCallback) with a null callback, so no listener is attached.
     */
    public void start()
    {
        this.setVisibility(View.VISIBLE);

        // The large background is loaded on each start and released again in stop().
        bkg.setImageResource(R.drawable.preloader_1024x600);

        // On screens shorter than the threshold, the animation group gets a 50 px top margin. The
        // cast needs that view's parent to use FrameLayout layout params.
        if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS)
        {
            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) this.layout.findViewById(R.id.preloader_anim).getLayoutParams();
            params.setMargins(0, 50, 0, 0);

            this.layout.findViewById(R.id.preloader_anim).setLayoutParams(params);
        }

        this.tile.setVisibility(VISIBLE);
        this.bkg.setVisibility(VISIBLE);
        this.text.setVisibility(VISIBLE);

        this.startAnimations(true, null);
    }

    public void start(IAnimateCallback callback)
    {
        this.setVisibility(View.VISIBLE);
        bkg.setImageResource(R.drawable.preloader_1024x600);

        if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS)
        {
            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) this.layout.findViewById(R.id.preloader_anim).getLayoutParams();
            params.setMargins(0, 50, 0, 0);

            this.layout.findViewById(R.id.preloader_anim).setLayoutParams(params);
        }

        this.tile.setVisibility(VISIBLE);
        this.bkg.setVisibility(VISIBLE);
        this.text.setVisibility(VISIBLE);

        this.startAnimations(true, callback);
    }

    public void stop()
    {
        this.startAnimations(false, null);

        // Resource 0 clears the drawable, so the background image is not held while the overlay is
        // gone.
        this.bkg.setImageResource(0);
        this.bkg.destroyDrawingCache();

        this.setVisibility(GONE);
    }

    /**
     * With true, each call builds fresh animation objects. With false, it clears the animations of
     * all four images and detaches the bubbles listener, so the callback no longer fires.
     */
    protected void startAnimations(Boolean isStart, final IAnimateCallback callback)
    {
        if (isStart)
        {
            // Rotating 0 to 36000 degrees over 250000 ms is 100 turns at 2.5 s per turn. The pivot
            // sits at 70% of the width and on the bottom edge.
            this.rotateArrowAnimation = new RotateAnimation(0, 36000, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 1.0f);
            this.rotateArrowAnimation.setDuration(250000);
            this.rotateArrowAnimation.setRepeatCount(Animation.INFINITE);
            this.arrow.startAnimation(this.rotateArrowAnimation);

            // Same speed as the arrow. The pivot is the left edge at half the height.
            this.rotateBlackAnimation = new RotateAnimation(0, 36000, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
            this.rotateBlackAnimation.setDuration(250000);
            this.rotateBlackAnimation.setRepeatCount(Animation.INFINITE);
            this.black.startAnimation(this.rotateBlackAnimation);

            // 100 turns over 400000 ms gives 4 s per turn, slower than the other two, pivoting on
            // the centre.
            this.rotateBubblesAnimation = new RotateAnimation(0, 36000, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            this.rotateBubblesAnimation.setDuration(400000);
            this.rotateBubblesAnimation.setRepeatCount(Animation.INFINITE);
            this.bubbles.startAnimation(this.rotateBubblesAnimation);

            if (callback != null)
            {
                this.rotateBubblesAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        callback.onStartAnimate();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        callback.onFinishAnimate();
                    }
                });
            }
        }
        else
        {
            this.arrow.clearAnimation();
            this.bubbles.clearAnimation();
            this.black.clearAnimation();
            this.back.clearAnimation();

            // The null check covers stop() being called before any start() has created this
            // animation.
            if (this.rotateBubblesAnimation != null) {
                this.rotateBubblesAnimation.setAnimationListener(null);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
    }
}
