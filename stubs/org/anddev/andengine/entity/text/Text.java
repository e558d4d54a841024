// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

/** Text in a font; its size is the widest line by the number of lines. */
public class Text extends RectangularShape {

	protected final Font mFont;
	protected final HorizontalAlign mHorizontalAlign;
	protected String mText;

	public Text(final float pX, final float pY, final Font pFont, final String pText) {
		this(pX, pY, pFont, pText, HorizontalAlign.LEFT);
	}

	public Text(final float pX, final float pY, final Font pFont, final String pText, final HorizontalAlign pHorizontalAlign) {
		super(pX, pY, measureWidth(pFont, pText), measureHeight(pFont, pText));
		this.mFont = pFont;
		this.mHorizontalAlign = pHorizontalAlign;
		this.mText = pText;
	}

	public String getText() {
		return this.mText;
	}

	public Font getFont() {
		return this.mFont;
	}

	public HorizontalAlign getHorizontalAlign() {
		return this.mHorizontalAlign;
	}

	protected void updateText(final String pText) {
		this.mText = pText;
		this.mBaseWidth = measureWidth(this.mFont, pText);
		this.mBaseHeight = measureHeight(this.mFont, pText);
		this.setSize(this.mBaseWidth, this.mBaseHeight);
		this.mRotationCenterX = this.mBaseWidth * 0.5f;
		this.mRotationCenterY = this.mBaseHeight * 0.5f;
		this.mScaleCenterX = this.mRotationCenterX;
		this.mScaleCenterY = this.mRotationCenterY;
	}

	private static float measureWidth(final Font pFont, final String pText) {
		int width = 0;
		for(final String line : pText.split("\n", -1)) {
			width = Math.max(width, pFont.getStringWidth(line));
		}
		return width;
	}

	private static float measureHeight(final Font pFont, final String pText) {
		final int lines = pText.split("\n", -1).length;
		return lines * pFont.getLineHeight() + (lines - 1) * pFont.getLineGap();
	}
}
