/*
 * Full-screen dim overlay for tutorial steps. It is drawn as a translucent rectangle with a
 * rectangular hole over each purpose's hole position, or with no holes in the no-argument
 * black-screen form. The paint colour and alpha depend on which tutorial TutorialManager reports
 * and on the step number. It consumes every touch; on a press, it starts the current step's action
 * when that step has no target.
 */
package com.elravo.mmandroid.components.tutorial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.data.LiquidStorage;

public class TutorBackground extends View implements View.OnTouchListener {
    private Path path = null;
    /**
     * Defaults to 256. initPointers replaces it with TutorHoleView's static size, which that view
     * takes from its loaded bitmap.
     */
    private float holeW = 256;
    private float holeH = 256;
    private PointF [] listPoints;
    private boolean blackScreen = false;
    private Paint paint = new Paint();
    
	/**
	 * Black-screen mode builds no path, so onDraw skips clipping and dims the whole view.
	 */
	public TutorBackground(){
		super(LiquidStorage.getCurrentActivity());
		blackScreen = true;
		initLayoutParams();
	}

    
    /**
     * initPointers must run before initPath, because initPath iterates listPoints.
     */
    public TutorBackground (TutorPurpose [] purposes) {
        super(LiquidStorage.getCurrentActivity());
        initPointers (purposes);
        initLayoutParams();
        initPath();
    }

    private void initPointers (TutorPurpose [] purposes) {
        if (purposes != null ){
            listPoints = new PointF[purposes.length];
            for (int i = 0; i < purposes.length; i++){
                    // Each hole position is the top-left corner of a holeW by holeH rectangle.
                    listPoints [i] = new PointF((purposes[i].hole.x), (purposes[i].hole.y));
            }

            holeW = TutorHoleView.width;
            holeH = TutorHoleView.height;
        }
    }

    private void initLayoutParams() {
        setLayoutParams (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        paint.setStyle(Paint.Style.FILL); 
        setOnTouchListener (this);
        int androidVersion = Build.VERSION.SDK_INT;
        // The combined test passes only for API 17 and 18, above JELLY_BEAN (16) and below KITKAT
        // (19). Only those versions get a software layer.
        if (androidVersion >= Build.VERSION_CODES.HONEYCOMB && androidVersion > Build.VERSION_CODES.JELLY_BEAN && androidVersion < Build.VERSION_CODES.KITKAT)
        	setLayerType(View.LAYER_TYPE_SOFTWARE, paint); 
    }

    private void initPath () {
        path = new Path();
        for (PointF position : listPoints) {
            path.addRect(position.x, position.y, position.x + holeW, position.y + holeH, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If clipPath throws UnsupportedOperationException, the static flag is cleared, so this
        // overlay and later ones stop drawing.
        if (TutorialParams.IS_USE_BACKBGROUND) {
	        try {
	        	if (!blackScreen)
	        		canvas.clipPath(path, Region.Op.DIFFERENCE);
			} catch (UnsupportedOperationException exception) {
				TutorialParams.IS_USE_BACKBGROUND = false;
				return;
			}
	        
	        if(TutorialManager.isBossWallTutorial()){
	        	paint.setColor(Color.BLACK);
	        	paint.setAlpha(TutorialManager.TUTORIAL_ALPHA);
	        }
	        else if(TutorialManager.isCellarTutorial()){
	        	// In the cellar tutorial, step 9 gets colour and alpha 0, so the fill is
	        	// invisible.
	        	paint.setColor(TutorialManager.getInstance().getStepNumber() == 9?0:Color.BLACK);
	        	paint.setAlpha(TutorialManager.getInstance().getStepNumber() == 9?0:TutorialManager.TUTORIAL_ALPHA);
	        }
	        else{
	        	// Outside the boss-wall and cellar tutorials, step STEP_WITHOUT_BKG likewise draws
	        	// an invisible fill.
	        	paint.setColor(TutorialManager.getInstance().getStepNumber() == TutorialParams.STEP_WITHOUT_BKG?0:Color.BLACK);
	        	paint.setAlpha(TutorialManager.getInstance().getStepNumber() == TutorialParams.STEP_WITHOUT_BKG?0:TutorialManager.TUTORIAL_ALPHA);
	        }
	        
            // Because of the clip, the dim covers everything except the hole rectangles.
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("tutor","touchBack");
		// Only ACTION_DOWN acts, and returning true consumes every event, including moves and ups.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{		
			try {
				TutorStep currentStep = TutorialManager.getInstance ().getCurrentStep ();
				// Steps whose first target is NONE_TARGET advance on any press. Any exception
				// here, such as one from an empty targetIds array, is printed and ignored.
				if (currentStep.targetIds[0] == Tutor.NONE_TARGET) {
					TutorialAction.startAction (currentStep.actionId);
					TutorialAction.pause();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}
}
