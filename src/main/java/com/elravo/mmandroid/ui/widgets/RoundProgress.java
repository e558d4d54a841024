/*
 * Shows progress by clipping an image: a layout with a progress image and a track image is
 * inflated, and the progressDrawable, track, max and progress attributes are read from the app
 * namespace. Progress becomes the ClipDrawable level as floor(progress / max * 10000), so 37 of
 * 100 sets level 3700 and 100 of 100 sets 10000.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;

public class RoundProgress extends RelativeLayout{
	private ImageView progressDrawableImageView;
	private ImageView trackDrawableImageView;
	
	private int bgResource=0;
	
	
    /**
     * Kept as a double so the ratio in setProgress avoids integer division; getMax truncates it.
     */
    private double max=100;
    
    public Integer adhocValue;
    
    
    public int getMax(){
    	
    	return (int) max;
    }
    
    public double getMaxDouble(){
        return max;
    }
    
    public void setMax(int amax){
        this.max = Double.valueOf(amax);
    }
    
    public void setMax(double amax){
        this.max = amax;
    }
    
    
    

	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.round_progress, this);		
		this.setup(context, attrs);
		
	}
	
	protected void setup(Context context, AttributeSet attrs ){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);
		// Read directly from the AttributeSet; 0 leaves no progress image, and setProgress then
		// returns without effect.
		bgResource=attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/com.elravo.mmandroid", "progressDrawable", 0);
		progressDrawableImageView = (ImageView) findViewById(R.id.progress_drawable_image_view);		
		init();
		
		int trackDrawable=attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/com.elravo.mmandroid", "track", 0);
		trackDrawableImageView = (ImageView) findViewById(R.id.track_image_view);		
		trackDrawableImageView.setBackgroundResource(trackDrawable);
		
		int max=attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.elravo.mmandroid", "max", 100);		
		this.setMax(max);
		
		int progress=attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.elravo.mmandroid", "progress", 0);		
		this.setProgress(progress);
		
		a.recycle();
	}
	public void setProgress(Integer aprogress){
		// An int argument resolves to setProgress(double) by widening, so this does not call
		// itself; a null value throws before adhocValue is set.
		this.setProgress(aprogress.intValue());
		this.adhocValue = aprogress;
		
	}
	
	public void init(){
		progressDrawableImageView.setBackgroundResource(bgResource);
	}

	/**
	 * Swaps the progress image and keeps the progress shown.
	 */
	public void setProgressDrawable(int resource){
		// The level is read before the swap and applied to the new image so the shown progress
		// survives; with no previous background it becomes 0.
		int level = progressDrawableImageView.getBackground() == null ? 0 : progressDrawableImageView.getBackground().getLevel();
		bgResource = resource;
		init();
		progressDrawableImageView.getBackground().setLevel(level);
	}
	
	public void release(){
		if(progressDrawableImageView!=null){
			// With both backgrounds cleared, setProgress returns early until a drawable is set
			// again.
			progressDrawableImageView.setBackgroundResource(0);
		}
		if(trackDrawableImageView!=null){
			trackDrawableImageView.setBackgroundResource(0);
		}
	}

	
	public void setProgress(double aprogress){
	    // The background must be a ClipDrawable, or the cast throws.
	    ClipDrawable clipDrawable = (ClipDrawable)progressDrawableImageView.getBackground();
	    if(clipDrawable==null){
	    	return;
	    }
	    // With max 0 the ratio is infinite and casts to Integer.MAX_VALUE, or NaN for progress 0,
	    // which casts to 0.
	    double m=aprogress/this.max;
	    
	    int current=  (int) Math.floor(m*10000d);
	    clipDrawable.setLevel(current);
	}
	

}
