/*
 * Text entity that keeps itself anchored on a pivot point. Each setText repositions the label,
 * using its scaled size, so it is vertically centred on the pivot and horizontally left-, centre-
 * or right-aligned to it.
 */
package com.elravo.mmandroid.andengine.components;

import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

public class Label extends ChangeableText {
    private HorizontalAlign align = HorizontalAlign.CENTER;
    private float pivotX;
    private float pivotY;
    
    public Label (final float pX, final float pY, final Font pFont, final String pText, final int maxLength) {
        super(pX, pY, pFont, pText, maxLength);
        
        setPivotPoint(pX, pY);
    }
    
    public void setAlign(HorizontalAlign align) {
        this.align = align;
    }
    
    /**
     * Takes effect at the next setText; the label does not move now.
     */
    public void setPivotPoint(float x, float y) {
        pivotX = x;
        pivotY = y;
    }
    
    @Override
    public void setText(String pText) {
        super.setText(pText);
        
        if (align == HorizontalAlign.CENTER) {
            // Example: a pivot of (100, 50) with a scaled size of 40x20 gives (80, 40); RIGHT
            // would give (60, 40).
            setPosition(pivotX - getWidthScaled() * 0.5f, pivotY - getHeightScaled() * 0.5f); 
        } else if (align == HorizontalAlign.RIGHT) {
            setPosition(pivotX - getWidthScaled(), pivotY - getHeightScaled() * 0.5f);
        } else if (align == HorizontalAlign.LEFT) {
            setPosition(pivotX, pivotY - getHeightScaled() * 0.5f);
        }
        
    }
    
}
