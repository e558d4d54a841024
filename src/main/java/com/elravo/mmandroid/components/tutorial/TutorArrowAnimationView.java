/*
 * Animated arrow that sits beside a tutorial target view. The Context constructor loads four
 * 11-frame drawable sequences (down, up, left, right) into mBitmapList and creates the layout
 * params. initArrow then picks the sequence and computes margins from the target's location plus
 * the root margins held by TutorialManager. playAnimation raises a start flag, and onDraw keeps
 * reposting invalidation, advancing one frame per 40 ms and bouncing forward then backward through
 * the frames.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.data.LiquidStorage;

import java.util.ArrayList;
import java.util.List;

public class TutorArrowAnimationView extends ImageView {

    private static final String TAG = "AnimationTest:AnimationView";
    /**
     * Minimum milliseconds between frame advances. Draw passes in between repeat the current
     * frame.
     */
    private static final int DELAY = 40;
    private Context mContext = null;
    private boolean mIsPlaying = false;
    private boolean mStartPlaying = false;
    /**
     * One frame list per direction, indexed by listId: 0 down, 1 up, 2 left, 3 right.
     */
    private List< ArrayList<Bitmap> > mBitmapList = new ArrayList< ArrayList<Bitmap> >(); 
    /**
     * Serves as the list being filled during loading and as the list being played afterwards.
     */
    private int listId = 0;
    private int play_frame = 0;
    private long last_tick = 0;
    public int width = 78;
    public int height = 78;
    public float scale=1.0f;
    private RelativeLayout.LayoutParams params;
    private TutorTargetView target;
    private TutorialParams.Arrow arrowType;
    private int x, y;
    private int margin = 3;
    /**
     * Taken from the last list loaded. All four lists hold 11 frames, so the value fits every
     * direction.
     */
    private int bitmapListSize;
    /**
     * If play_frame ever reaches this value, onDraw resets it to 0.
     */
    private int doubleBitmapListSize;
    /**
     * True while frames play backward.
     */
    private boolean cycle = false;


    public TutorArrowAnimationView(Context context) {
        super(context);
        mContext = context;
        
        // listId must be set before each loadAnimation call, because loadAnimation fills
        // mBitmapList.get(listId).
        listId = 0;
        mBitmapList.add(new ArrayList<Bitmap>());
        loadAnimation("tutorial_arrow_down", 11);

        listId = 1;
        mBitmapList.add(new ArrayList<Bitmap>());
        loadAnimation("tutorial_arrow_up", 11);

        listId = 2;
        mBitmapList.add(new ArrayList<Bitmap>());
        loadAnimation("tutorial_arrow_left", 11);

        listId = 3;
        mBitmapList.add(new ArrayList<Bitmap>());
        loadAnimation("tutorial_arrow_right", 11);
        setScaleType(ScaleType.FIT_XY);
        initLayoutParams();
    }

    /**
     * This constructor loads no frames and creates no params, so initArrow and onDraw depend on
     * the Context-only constructor.
     */
    public TutorArrowAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;        
    }

    public void initArrow (TutorTargetView target, TutorialParams.Arrow arrowType) {
        this.target = target;
        this.arrowType = arrowType;
        setArrowType();
    }

    private void initLayoutParams () {
        // The size is fixed here from the initial fields, 78 by 78 at scale 1. setArrowType
        // changes only the margins on these params; its width and height values feed only the
        // position math.
        params = new RelativeLayout.LayoutParams(Math.round(width*scale),Math.round(height*scale));
        setLayoutParams(params);
    }

    private void setArrowType () {
        switch (arrowType) {
            // DOWN centres the arrow horizontally above the target. With target x 100, target
            // width 40 and root margin 0, x = 100 - 29 + 20 = 91, and y sits 78 + 3 px above the
            // target's top.
            case DOWN:
                width = 58;
                height = 78;
                x = (int)(TutorialManager.getInstance().getRootMarginLeftInMap()+target.getLocationX()-width*0.5+ target.getWidth()/2);
                y = TutorialManager.getInstance().getRootMarginTopInMap()+target.getLocationY()-height-margin;
                listId = 0;
            break;
            // UP places the arrow 3 px below the target's bottom edge, centred horizontally.
            case UP:
                width = 58;
                height = 78;
                x = (int)(TutorialManager.getInstance().getRootMarginLeftInMap()+target.getLocationX()-width*0.5+ target.getWidth()/2);
                y = TutorialManager.getInstance().getRootMarginTopInMap()+target.getLocationY()+target.getHeight()+margin;
                listId = 1;
            break;
            // LEFT places the arrow just right of the target, pointing back at it, centred
            // vertically.
            case LEFT:
                width = 78;
                height = 58;
                x = TutorialManager.getInstance().getRootMarginLeftInMap()+target.getLocationX()+target.getWidth()+margin;
                y = (int)(TutorialManager.getInstance().getRootMarginTopInMap()+target.getLocationY()-height*0.5+ target.getHeight()/2);
                listId = 2;
            break;
            // RIGHT places the arrow to the left of the target, offset by the arrow width plus the
            // margin.
            case RIGHT:
                width = 78;
                height = 58;
                x = TutorialManager.getInstance().getRootMarginLeftInMap()+target.getLocationX()-width-margin;
                y = (int)(TutorialManager.getInstance().getRootMarginTopInMap()+target.getLocationY()-height*0.5+ target.getHeight()/2);
                listId = 3;
            break;
        }

        // For inventory-item steps the arrow drops by 5.9% of screen height divided by SCALE. For
        // example, 1280 px at scale 1 adds about 75 px.
        if ( TutorialManager.getInstance().getCurrentStep().actionId == TutorialAction.INVENTORY_ITEM_ACTION ) {
            y = (int)(y+TutorialManager.SCR_HEIGHT*0.059/LiquidStorage.SCALE);
        }

        params.setMargins(x, y, 0, 0);   
        setLayoutParams(params);   
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // The first pass after playAnimation only resets state. The first frame is drawn on the
        // next pass, which postInvalidate triggers.
        if (mStartPlaying) {
            Log.d(TAG, "starting animation...");
            play_frame = 0;
            mStartPlaying = false;
            mIsPlaying = true;
            postInvalidate();
        } else if (mIsPlaying) {
            if (play_frame >= doubleBitmapListSize) {
                play_frame = 0;
                postInvalidate();
            } else {
                // Every pass reposts invalidation, so the view redraws continuously. The frame
                // advances only after 40 ms have passed since last_tick.
                if ((System.currentTimeMillis() - last_tick) >= DELAY) {                                
                    last_tick = System.currentTimeMillis();

                    canvas.drawBitmap(mBitmapList.get(listId).get(play_frame), 0, 0, null);
                    // frames play forward and then backward
                    if(play_frame == 0) {
                        cycle = false;
                    } else if(play_frame == bitmapListSize-1 ) {
                        cycle = true;
                    }

                    if(cycle) {
                        play_frame--;
                    }
                    else {
                        play_frame++;
                    }
                    postInvalidate();
                } else {
                    // When it is too soon to advance, the same frame is redrawn so the arrow stays
                    // visible between ticks.
                    canvas.drawBitmap(mBitmapList.get(listId).get(play_frame), 0, 0, null);
                    postInvalidate();
                }
            }
        }
    }
    
    /**
     * Resolves drawables named prefix_0 through prefix_{nframes-1} by name in the app package. For
     * example, tutorial_arrow_up with 3 frames gives tutorial_arrow_up_0, _1 and _2. Clearing the
     * list first means a reload replaces the frames instead of appending to them.
     */
    public void loadAnimation(String prefix, int nframes) {
        mBitmapList.get(listId).clear();
        for(int x = 0; x < nframes; ++x) {            
            String name = prefix+"_"+x;
            Log.d(TAG, "loading animation frame: "+name);
            int res_id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
            BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(res_id);            
            mBitmapList.get(listId).add(drawable.getBitmap());
        }
        bitmapListSize = mBitmapList.get(listId).size();
        doubleBitmapListSize = bitmapListSize*2;
    }

    /**
     * Only raises the flag; onDraw resets the frame on its next run.
     */
    public void playAnimation() {
        mStartPlaying = true;
        postInvalidate();
    }
    
}
