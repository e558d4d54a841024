/*
 * Texture atlas source that yields a fully transparent bitmap of a fixed width and height, placed
 * at a given atlas position. deepCopy keeps both the position and the size.
 */
package com.elravo.mmandroid;

import android.graphics.Bitmap;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;

public class TransparentBitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {

	private final int mWidth;
	private final int mHeight;
	
	public TransparentBitmapTextureAtlasSource(final int pWidth, final int pHeight) {
			
		// The two-argument form places the region at atlas origin 0,0.
		this(0, 0, pWidth, pHeight);
	}

	public TransparentBitmapTextureAtlasSource(final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight) {
		
		super(pTexturePositionX, pTexturePositionY);
		
		mWidth = pWidth;
		mHeight = pHeight;
	}
	

	@Override
	public TransparentBitmapTextureAtlasSource deepCopy() {
		return new TransparentBitmapTextureAtlasSource(this.mTexturePositionX, this.mTexturePositionY, this.mWidth, this.mHeight);
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	@Override
	public int getWidth() {		
		return mWidth;
	}

	@Override
	public int getHeight() {
		
		return mHeight;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
		
		// Row-major ARGB pixels, all 0, which is fully transparent; for example, 4×2 gives 8
		// entries, and pixel x=3, y=1 sits at 4*1+3 = 7.
		int[] data = new int[mWidth * mHeight];
		
		for(int y = 0; y < mHeight; y++)
			for(int x = 0; x < mWidth; x++)
				data[mWidth * y + x] = 0;
		
		return Bitmap.createBitmap(data, mWidth, mHeight, pBitmapConfig);
	}

	@Override
	public String toString() {
		// Yields text such as "TransparentBitmapTextureAtlasSource(4 x 2)".
		return this.getClass().getSimpleName() + "(" + mWidth + " x " + mHeight + ")";
	}

}
