/*
 * Button whose background follows its enabled state, green when enabled and grey when disabled,
 * with a separate call that switches it to yellow.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.elravo.mmandroid.R;

public class ChargeButton extends Button{

    public ChargeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ChargeButton(Context context) {
        this(context, null);     
    }
    
    /**
     * Always sets the yellow background, whatever the argument.
     */
    public void setNeedPrereq(boolean isNeedPrereq){
        setBackgroundResource(R.drawable.col_yellow_button);
        
    }
    
    
    /**
     * Any later enable change replaces the yellow background.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (isEnabled) {
            setBackgroundResource(R.drawable.col_green_button);
        }else {
            setBackgroundResource(R.drawable.col_grey_button);
        }
    }
}
