/*
 * One slot of a chest display that shows an artikul's image, localized title and amount. Its
 * layout attribute sets a position index that picks the slot background and slows its cycle. After
 * setArtikulList, startAnimate either shows a single entry at once or starts a worker thread that
 * steps through the list and posts each update to a Handler. stopAnimate ends the loop through a
 * volatile flag and an interrupt.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.Lang;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RealChestItem extends FrameLayout {
	public final String pack = "com.elravo.mmandroid";
	public static final int SLEEP_TIME = 1500;
	private TextView mItemTitle;
	private TextView mItemAmount;
	private ImageView mItemBkg;
	private ImageView mItemArticulImg;
	private Context mContext;
	/**
	 * Replacing this reference makes an older worker loop stop at its next check, since each loop
	 * runs only while it is the current thread.
	 */
	private volatile Thread thread;
	/**
	 * Bound to the looper of the thread that runs init, so posted updates touch the views on that
	 * thread.
	 */
	private Handler handler;
	
	private int _position = 0;
	private ArrayList<Pair<ArtikulData, Integer>> artikuls;
	private Pair<ArtikulData, Integer> pair;
	private ArtikulData artData = null;
	private volatile boolean animate = true;
	
	public RealChestItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);		
		init(context);
	}
	
	public final void setArtikulList(ArrayList<Pair<ArtikulData, Integer>> artkuls) {
		artikuls = artkuls;
	}
	
	/**
	 * Reads index 0 of the RealChestItem styleable as the slot position, defaulting to 0, and
	 * recycles the array.
	 */
	public void getAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.RealChestItem);
        _position = ta.getInt(0, 0);
        ta.recycle();
    }
    
    public void init(Context context) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.real_chest_item, this);
		mContext = context;
		handler = new Handler();
		mItemTitle = (TextView) findViewById(R.id.real_chest_item_title);
		mItemAmount = (TextView) findViewById(R.id.real_chest_item_amount);
		mItemBkg = (ImageView) findViewById(R.id.real_chest_item_bkg);
		mItemArticulImg = (ImageView)findViewById(R.id.real_chest_articul_image);

		mItemAmount.setText("");
		mItemTitle.setTypeface(MapActivity.fgDemiCond);
    	mItemAmount.setTypeface(MapActivity.fgDemiCond);
		
		
		mItemBkg.setImageResource(initGraphics());
    }
    
	public void startAnimate() {
		Log.d("real_chest", "start animate item with pos = " + _position);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.stub)
				.build();
		
		// Cycling starts only with two or more entries; one entry is drawn directly, and a null or
		// empty list leaves the slot unchanged.
		if(artikuls != null && artikuls.size() > 1) {
			animate = true;
			thread = new Thread(new Runnable() {			
					public void run() {
						int nextPos = 0;
						while(!Thread.currentThread().isInterrupted() && animate && thread == Thread.currentThread()) {						
							// The worker stores the current pair and artikul in fields and posts
							// the view update, capturing final copies so the posted code shows the
							// same entry.
							final Pair<ArtikulData, Integer> curPair = artikuls.get(nextPos++);
							final ArtikulData curData = curPair.first;
							pair = curPair;
							artData = curData;
							handler.post(new Runnable() {							
								@Override
								public void run() {
									ImageLoader.getInstance().displayImage(curData.getFullFileName(), mItemArticulImg);
									mItemTitle.setText(Lang.text(curData.title));
									mItemAmount.setText(curPair.second > 0 ? Integer.toString(curPair.second) : "");
								}
							});					
							// Wraps the index; with three entries, after index 2 it becomes 3 and
							// is reset to 0.
							nextPos = nextPos >= artikuls.size() ? 0 : nextPos;
							
							try {
								// Each slot waits 1500 ms plus 150 ms per position, so position 2
								// waits 1800 ms and the slots change out of step.
								Thread.sleep(SLEEP_TIME + _position * 150);
							} catch (InterruptedException e) {
								// Catching the interrupt clears the thread's interrupt status, so
								// the loop ends through the animate flag or the thread check.
								e.printStackTrace();
							}
						}
						Log.d("real_chest", "stop animate item with pos = " + _position + " interrupted thread");
					}
				});
			thread.start();
		}
		else if(artikuls != null && artikuls.size() > 0) {
			pair = artikuls.get(0);
			artData = pair.first;			
			ImageLoader.getInstance().displayImage(artData.getFullFileName(), mItemArticulImg, options);
			mItemTitle.setText(Lang.text(artData.title));
			mItemAmount.setText(pair.second > 0 ? Integer.toString(pair.second) : "");
		} 
	}
	
	/**
	 * Clearing the flag stops the loop at its next check; the interrupt cuts short a pending
	 * sleep.
	 */
	public void stopAnimate() {
		animate = false;
		if(thread != null)
			thread.interrupt();
	}
	
	/**
	 * Looks up a drawable named from the position, for example real_chest_1_bkg for position 1, in
	 * the fixed package; getIdentifier returns 0 when no such drawable exists.
	 */
	public int initGraphics(){
		Resources res = mContext.getResources();
		return res.getIdentifier("real_chest_" + _position + "_bkg", "drawable", pack);
	}
}
