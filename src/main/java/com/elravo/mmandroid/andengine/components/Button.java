/*
 * A sprite button with an optional centred text label, an optional pressed overlay and an optional
 * selection highlight. Touches arrive through onAreaTouched, which shows the pressed state on down
 * and fires the click listener on up. Clicks are suppressed while the tutorial runs unless
 * setActionWhenTutorial(true) was called.
 */
package com.elravo.mmandroid.andengine.components;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class Button extends Sprite {
    private ChangeableText label;
    private View.OnClickListener onClickListener;

    private boolean actionWhenTutorial = false;
    private Sprite pressedSprite = null;
    private Sprite selectedSprite = null;
    
    public Button(TextureRegion region, Font mFont) {
        super(0, 0, region);
        
        if (mFont != null) {
            // The label holds at most 100 characters; it starts empty and is positioned by
            // setText.
            label = new ChangeableText(0, 0, mFont,
                    "", 100);
            label.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            attachChild(label);
        }
        
    }
    
    public Button(TextureRegion region, TextureRegion regionPressed, Font mFont) {
        super(0, 0, region);
        
        // The overlay sits at the button's origin over the base image and stays hidden until
        // setPressed(true).
        pressedSprite = new Sprite(0, 0, regionPressed);
        attachChild(pressedSprite);
        pressedSprite.setVisible(false);
        
        if (mFont != null) {
            label = new ChangeableText(0, 0, mFont,
                    "", 100);
            // Gold is the released text colour that setPressed restores; the single-region
            // constructor sets no colour here.
            label.setColor(1.0f, 0.8f, 0.1f, 1.0f);

            attachChild(label);
        }
        
    }
    
    public void setText(String text) {
        if (label != null) {
            label.setText(text);
            // Centres the label inside the button; for example, a 100x40 button with a 60x20 label
            // puts it at (20, 10). The position is recomputed on every text change because the
            // label's width follows the text.
            label.setPosition(getWidth() * 0.5f - label.getWidth() * 0.5f, getHeight() * 0.5f - label.getHeight() * 0.5f);
        }
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }
    
    public void setSelectedSprite(TextureRegion r) {
        selectedSprite = new Sprite(0, 0, r);
        // Index 0 places the highlight first among the children, so it is drawn beneath the label
        // and any pressed overlay.
        attachChild(selectedSprite, 0);
        
    }
    
    public void setSelected(boolean select) {
        if (selectedSprite != null) {
            selectedSprite.setVisible(select);
        }
    }

    public void setTextColor(float r, float g, float b) {
        if (label != null) {
            label.setColor(r, g, b);
        }
    }
    
    public void setPressed(boolean pressed) {
        if (pressedSprite == null) {
            // Without an overlay, a press is shown by dimming the whole button to 60% opacity.
            setAlpha(pressed ? 0.6f : 1);
        } else {
            pressedSprite.setVisible(pressed);
            if (label != null) {
                if (pressed) {
                    label.setColor(0, 0, 0);
                } else {
                    label.setColor(1.0f, 0.8f, 0.1f);
                }
            }
        }
    }
    
    public void onDown() {
        setPressed(true);
    }
    
    public void onUp() {
        setPressed(false);
        if (onClickListener != null && (actionWhenTutorial || !TutorialManager.getInstance().inTutorial())) {
            // The listener receives null instead of a View.
            onClickListener.onClick(null);
        }
    }
    
    public void setActionWhenTutorial(boolean actionWhenTutorial) {
        this.actionWhenTutorial = actionWhenTutorial;
    }
    
    
    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float aX, float aY) {
        // Touches are handled only when the storage flag is on and the button is visible;
        // otherwise returning false lets the event fall through.
        if (LiquidStorage.TEST_ANDENGINE_UI && isVisible()) {
            boolean handled = false;
           
            int action = pSceneTouchEvent.getAction();
            Log.d("vvv", "onAreaTouched action=" + action);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Down leaves handled false, so only up, move and cancel report the touch as
                    // consumed.
                    onDown();
                    break;
                case MotionEvent.ACTION_UP:
                    onUp();
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture clears the pressed look without firing the click.
                    setPressed(false);
                    handled = true;
                    break;
            }
            return handled;
        } else {
            return false;
        }
    }
}
