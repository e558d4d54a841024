/*
 * Translucent image marking a tutorial target. It is centred over the target and uses a static
 * bitmap that is loaded from an asset the first time and shared by every instance. That first load
 * also sets the static width and height that TutorBackground reads for its cut-outs. Any press on
 * the hole starts the current step's action and then calls TutorialAction.pause.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.data.LiquidStorage;

import java.io.IOException;

public class TutorHoleView extends ImageView implements View.OnTouchListener {

	protected TutorTargetView target;
	public String sourcePath;
	public int x, y;
	/**
	 * Static, so every instance shares it; the first bitmap load overwrites the default.
	 */
	public static int width = 256;
	public static int height = 256;
	public float scale=1f;
	private static Bitmap bmp;
	public int targetId;
	private Context context;

	public TutorHoleView(Context context, TutorTargetView target, String sourcePath, float scale, int targetId) {
		super(context);
		this.context=context;
		this.target = target;
		this.sourcePath = sourcePath;
		this.scale = scale;
		this.targetId = targetId;

		// IMP1 targets multiply the given scale by LiquidStorage.SCALE.
		if (this.targetId == Tutor.IMP1) {
			this.scale = LiquidStorage.SCALE * this.scale;
		}

		initImageBitmap();
		initLayoutParams();
	}

	public TutorHoleView(Context context) {
		super(context);
		this.context = context;
	}

	public void setTarget(TutorTargetView target) {
		this.target = target;
	}

	private void initImageBitmap () {
		try {
			// Loaded once per process; while bmp is set, later sourcePath values have no effect. A
			// failed load leaves bmp null and is only printed.
			if(bmp == null)	{
				bmp = TutorialManager.getInstance().loadBitmapFromAsset(context, sourcePath, null);
				width = bmp.getWidth();
				height = bmp.getHeight();
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		// With the background flag off, the view shows no image but still receives touches.
		if(TutorialParams.IS_USE_BACKBGROUND)
			this.setImageBitmap(bmp);
	}

	private void initLayoutParams () {
		RelativeLayout.LayoutParams params;

		params = new RelativeLayout.LayoutParams(width, height);
		// Centres the hole on the target. A target at x 100 with width 60, a 256 px hole and root
		// margin 0 gives 100 + (60-256)*0.5 = 2.
		x = (int) ((TutorialManager.getInstance().getRootMarginLeftInMap()+target.getLocationX() +(target.getWidth()-width)*0.5f));
		y = (int) ((TutorialManager.getInstance().getRootMarginTopInMap()+target.getLocationY()+(target.getHeight()-height)*0.5f));
		this.setScaleType(ScaleType.MATRIX);

		// On full-HD screens the find-list hole moves down and left: by 80 and 55 px on extra full
		// HD, and by 50 and 45 px otherwise.
		if (LiquidStorage.isFullHD()) {
			if (LiquidStorage.isExtraFullHD()) {
				if (targetId == Tutor.ROOM_ITEM_FIND_LIST_ID) {
					y+=80;
					x-=55;
				}
			} else {
				if (targetId == Tutor.ROOM_ITEM_FIND_LIST_ID) {
					y+=50;
					x-=45;
				}
			}
		}

		params.setMargins(x, y, 0, 0);
		// Below API 11 the 0–255 int form is used. 170 and 0.66f both give about two-thirds
		// opacity.
		if (android.os.Build.VERSION.SDK_INT < 11)
			this.setAlpha(170);
		else
			this.setAlpha(0.66f);
		this.setLayoutParams(params);
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("tutor","hole touch");
		// No NONE_TARGET check here, unlike the bubble and background: a press on the hole always
		// starts the action.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			TutorStep currentStep = TutorialManager.getInstance().getCurrentStep();
			TutorialAction.startAction(currentStep.actionId);
			TutorialAction.pause();
		}
		return true;
	}
}
