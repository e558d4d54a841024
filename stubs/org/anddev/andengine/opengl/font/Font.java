// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.ITexture;

/** A typeface at a size, measured with a Paint. */
public class Font {

	private final ITexture mTexture;
	private final Paint mPaint;
	private final int mLineHeight;

	public Font(final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		this.mTexture = pTexture;
		this.mPaint = new Paint();
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
		this.mPaint.setColor(pColor);
		final Paint.FontMetrics fontMetrics = this.mPaint.getFontMetrics();
		final int lineHeight = (int) Math.ceil(Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent));
		this.mLineHeight = lineHeight > 0 ? lineHeight : (int) Math.ceil(pSize);
	}

	public ITexture getTexture() {
		return this.mTexture;
	}

	public int getLineHeight() {
		return this.mLineHeight;
	}

	/**
	 * Always 0 in this stub, whereas the engine's Font derives a line gap from the paint's font
	 * metrics.
	 */
	public int getLineGap() {
		return 0;
	}

	public int getStringWidth(final String pText) {
		return (int) Math.ceil(this.mPaint.measureText(pText));
	}
}
