/*
 * Draws a full-area, translucent red rectangle that flashes over the room to mark a missed tap,
 * optionally with a caption. runAnimationBlink plays one flash sequence. While it runs, isShow is
 * true and onAreaTouched claims touches. At the end of the sequence, the rectangle and caption are
 * hidden together through the overridden setVisible.
 */
package com.elravo.mmandroid.ui.widgets;

import com.elravo.mmandroid.components.roomui.RoomContainer;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.LoopModifier;

public class MisclickRoomRedBlink extends Rectangle {
	
	public boolean isShow = false;
	
	private Text text = null;

	public MisclickRoomRedBlink(Font pFont,String pText) {
		// Size follows RoomContainer.boundMap when it exists, otherwise a fixed 600 by 800
		// fallback. The same choice is repeated below to place the caption.
		super(0, 0, RoomContainer.boundMap != null ? RoomContainer.boundMap.getWidth() : 600, 
			  RoomContainer.boundMap != null ? RoomContainer.boundMap.getHeight() : 800);
		
		float width = RoomContainer.boundMap != null ? RoomContainer.boundMap.getWidth() : 600;
		float height = RoomContainer.boundMap != null ? RoomContainer.boundMap.getHeight() : 800;
		
		this.setColor(1, 0, 0);
		this.setAlpha(0.2f);
		
		if ( pFont != null ) {
			// A null or empty caption is replaced by a fixed default, but without a font no
			// caption is created at all.
			if ( pText == null || pText.equals("")) {
				pText = "-5 СЕКУНД!";
			}						
			// The caption's corner sits 100 left of and 50 above the rectangle's centre, and it
			// starts hidden.
			text = new Text(width/2 - 100, height/2 - 50, pFont, pText, HorizontalAlign.CENTER);
			text.setVisible( false );
			this.attachChild(text);
		}
	}
	
	public void runAnimationBlink() {
		// One pass (loop count 1) fades in, out and in again at 0.15 s each, then waits 0.6 s,
		// about 1.05 s in total. The method does not make the rectangle visible itself.
		LoopEntityModifier entityModifier = new LoopEntityModifier(new SequenceEntityModifier(
                new AlphaModifier(0.15f, 0.0f, 0.2f),
                new AlphaModifier(0.15f, 0.2f,0.0f),
                new AlphaModifier(0.15f, 0.0f, 0.2f),
                new DelayModifier(0.6f)), 1, new LoopEntityModifier.ILoopEntityModifierListener(){
                    
                    @Override
                    public void onLoopFinished(LoopModifier<IEntity> pLoopModifier, final int pLoop, int pLoopCount) {
                    	isShow = false;
                    	setVisible(false);
                    }

                    @Override
                    public void onLoopStarted(LoopModifier<IEntity> pLoopModifier, int pLoop, int pLoopCount) {  
                    	isShow = true;
                    }
            }
	);
				
		this.registerEntityModifier( entityModifier );
	}
	
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// пока идёт мигание, перехватываем касания поверх всех clickable
		return isShow;
	}

	@Override
	public void setVisible(boolean pVisible) {
		super.setVisible(pVisible);
		// Keeps the caption's visibility in step with the rectangle. text is null when no font was
		// given.
		if (text != null)
			text.setVisible(pVisible);
	}
}
