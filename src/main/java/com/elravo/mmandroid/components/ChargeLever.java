/*
 * Lever-styled button with green, grey, yellow and red start backgrounds, plus a helper that plays
 * a given animation from the red start image.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;
import android.widget.Button;

import com.elravo.mmandroid.R;

public class ChargeLever extends Button{

    public ChargeLever(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ChargeLever(Context context) {
        this(context, null);     
    }
    
    public void setNeedPrereq(boolean isNeedPrereq){
        setBackgroundResource(R.drawable.lever_yellow);
        
    }
    
    
    /**
     * Unlike ChargeButton, this is a separate method, so plain setEnabled calls leave the
     * background unchanged.
     */
    public void setEnabledLever(boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (isEnabled) {
            setBackgroundResource(R.drawable.lever_green);
        }else {
             setBackgroundResource(R.drawable.lever_grey);
        }
    }
    
    /**
     * The animation set is reset first so it replays from the beginning even if it has run before.
     */
    public void startAnimationLever(AnimationSet animation){
        setBackgroundResource(R.drawable.lever_red_start);
        animation.reset();
        this.startAnimation(animation);
    }
}
