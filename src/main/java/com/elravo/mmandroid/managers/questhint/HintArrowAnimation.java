/*
 * Shows an animated hint arrow beside a tutorial target view. The constructor loads four 11-frame
 * bitmap sequences, one per direction. initArrow picks a sequence and places the view next to the
 * target through its left and top layout margins, and onDraw steps the frames forward and then
 * back. Call initArrow before setShow(true), because setShow recomputes the position from the
 * target. Once playAnimation has been called, each onDraw pass requests another redraw. While
 * hidden, it keeps requesting redraws without drawing anything.
 */
package com.elravo.mmandroid.managers.questhint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.components.tutorial.TutorTargetView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;

import java.util.ArrayList;

public class HintArrowAnimation extends ImageView
{
	/**
	 * Minimum gap in milliseconds between frame advances; a pass that comes sooner redraws the
	 * current frame instead.
	 */
	private static final int DELAY = 40;

	private Context mContext = null;
	private boolean mIsPlaying = false;
	private boolean mStartPlaying = false;
	/**
	 * Indexed by listId; each inner list holds one direction's frames in order.
	 */
	private ArrayList< ArrayList<Bitmap> > mBitmapList = new ArrayList< ArrayList<Bitmap> >();
	private int listId = 0;
	
	/**
	 * Index into the current frame list; it climbs to the last frame and then falls back to 0.
	 */
	private int play_frame = 0;
	private long last_tick = 0;

	/**
	 * Size in pixels before scale; setArrowType sets 58x78 for vertical arrows and 78x58 for
	 * horizontal ones.
	 */
	public int width = 78;
	public int height = 78;
	public float scale = 1f;
	private int x;
	private int y;
	/**
	 * Set by each loadAnimation call, so it holds the size of the last list loaded; all four lists
	 * have 11 frames.
	 */
	private int bitmapListSize;
	private  int doubleBitmapListSize;

	private TutorialParams.Arrow arrowType;
	private TutorTargetView target;
	private RelativeLayout.LayoutParams params;
	private int margin = 3;
	/**
	 * Stepping direction: true counts play_frame down, false counts it up.
	 */
	private boolean cycle = false;

	private boolean show = false;

	public HintArrowAnimation(Context context)
	{
		super(context);

		mContext = context;
		
		// Loads the frames tutorial_arrow_down_0 through tutorial_arrow_down_10, then those of up,
		// left and right, so the lists stand at the listId that setArrowType picks: 0 down, 1 up,
		// 2 left, 3 right.
		loadAnimation("tutorial_arrow_down", 11);
		loadAnimation("tutorial_arrow_up", 11);
		loadAnimation("tutorial_arrow_left", 11);
		loadAnimation("tutorial_arrow_right", 11);

		setScaleType(ScaleType.FIT_XY);
		initLayoutParams();
	}

	private void initLayoutParams() {
		params = new RelativeLayout.LayoutParams(Math.round(width* scale), Math.round( height * scale));
		setLayoutParams(params);
	}

	/**
	 * Adds the frames as one more list of mBitmapList.
	 * @param prefix frame name prefix in res/drawable
	 * @param nframes
	 */
	public void loadAnimation( String prefix, int nframes )
	{
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		// This loop variable hides the field x and only numbers the frames.
		for (int x = 0; x < nframes; x++) 
		{
			String name = prefix + "_" + x;
			int res_id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
			BitmapDrawable d = (BitmapDrawable)mContext.getResources().getDrawable(res_id);
			
			frames.add(d.getBitmap());
		}
		mBitmapList.add(frames);
		
		bitmapListSize = frames.size();
		doubleBitmapListSize = bitmapListSize*2;
	}

	public void playAnimation()
	{
		mStartPlaying = true;
		
		postInvalidate();
	}

	public void initArrow(TutorTargetView target, TutorialParams.Arrow arrowType) {
		this.target = target;
		this.arrowType = arrowType;
		setArrowType();
	}

	private void setArrowType() {
		// поправка для стрелочки
		switch (arrowType) {
			case DOWN:
				this.width = 58;
				this.height = 78;
				// A DOWN arrow sits above the target and is centred on it: with zero root margin,
				// a target at x=100 that is 40 wide gives x = 100 - 29 + 20 = 91, and y is targetY
				// - 78 - 3.
				x = (int) (TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() - width*0.5 + (target.getWidth()/2));
				y = TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() - this.height - this.margin;
				listId = 0;
				break;
			case UP:
				this.width = 58;
				this.height = 78;
				x = (int) (TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() - width*0.5 + (target.getWidth()/2));
				// An UP arrow sits margin pixels below the target's bottom edge.
				y = TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() + target.getHeight() + margin;
				listId = 1;
				break;
			case LEFT:
				this.width = 78;
				this.height = 58;
				// A LEFT arrow sits to the right of the target, and a RIGHT arrow to its left,
				// each centred vertically.
				x = TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() + target.getWidth() + margin;
				y = (int) (TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() - height*0.5 + (target.getHeight()/2));
				listId = 2;
				break;
			case RIGHT:
				this.width = 78;
				this.height = 58;
				x = TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() - width - margin;
				y = (int) (TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() - height*0.5 + (target.getHeight()/2));
				listId = 3;
				break;
		}
		// The position is carried only by these margins; the bitmap itself is drawn at the view's
		// origin.
		params.setMargins(x, y, 0, 0);
		setLayoutParams(params);

		Log.d("tutor", String.format("arrow.x = %d, arrow.y = %d",x,y));
	}


	@Override
	protected void onDraw(Canvas canvas) {

		if (show) {
			// если стартанули - начинаем проигрывать
			if( mStartPlaying )
			{
				// The first pass after playAnimation only resets the frame and schedules another
				// draw; nothing is drawn on this pass.
				play_frame = 0;
				mStartPlaying = false;
				mIsPlaying = true;

				postInvalidate();
			}

			else if( mIsPlaying )
			{
				if( play_frame >= doubleBitmapListSize )
				{
					play_frame = 0;

					postInvalidate();
				}

				else
				{
					// считываем сколько времени занял вызов с предыдущего (фактическая длительность кадра)
					long time = System.currentTimeMillis() - last_tick;
					int draw_x = 0;
					int draw_y = 0;

					if( time >= DELAY )
					{
						// запоминаем последний таймер (для подсчета длительности между кадрами)
						last_tick = System.currentTimeMillis();

						// рисуем
						canvas.drawBitmap(mBitmapList.get(listId).get(play_frame), draw_x, draw_y, null);

						// меняем кадр следующего рисования
						if (play_frame == 0) {
							// With 11 frames, play_frame runs 0..10, flips at 10 and runs down to
							// 0, then flips again, so one full swing is 20 draws, about 800 ms at
							// DELAY.
							cycle = false;
						} else if (play_frame == bitmapListSize - 1) {
							cycle = true;
						}

						if (cycle) {
							play_frame--;
						} else {
							play_frame++;
						}

						// и перезаказываем прорисовку экрана
						postInvalidate();
					}

					else
					{
						// Too soon to advance, so the same frame is redrawn and the view does not
						// go blank between advances.
						canvas.drawBitmap(mBitmapList.get(listId).get(play_frame), draw_x, draw_y, null);

						postInvalidate();
					}
				}
			}
		} else {
			postInvalidate();
		}
	}

	public void setShow(boolean show) {
		this.show = show;
		if (show) {
			// Rebuilds the params at the current arrow size, then setArrowType reapplies the
			// margins.
			params = new RelativeLayout.LayoutParams(Math.round(width*scale), Math.round( height*scale));
			setLayoutParams(params);
			setArrowType();
		} else {
			// When hidden, the params are twice the scaled size and carry no margins.
			params = new RelativeLayout.LayoutParams(Math.round(width*scale*2), Math.round( height*scale*2));
			setLayoutParams(params);
		}
	}
}
