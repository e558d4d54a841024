/*
 * Reads image sizes and pixels from the files served by APKEFilesLoader so they can be used as an
 * AndEngine bitmap atlas source. The constructor works out which file to use: the path as given,
 * then the same name ending in .jpg, then the same name ending in .png. It reads only that file's
 * dimensions, and its path is kept in pathInside. onLoadBitmap later uses pathInside to decode the
 * pixels. A matching RGB/alpha pair of files is merged into one bitmap when both exist. Otherwise
 * the single file is decoded as usual.
 */
package com.elravo.mmandroid.andengine.extension;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elravo.mmandroid.dlc.APKEFilesLoader;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.InputStream;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;
import org.anddev.andengine.util.StreamUtils;

public class APKEFilesTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {
	// ===========================================================
	// Fields
	// ===========================================================

	private String pathInside;
	/**
	 * Fixed when the instance is built and returned by getWidth/getHeight, so the atlas can
	 * reserve space before any pixels are decoded.
	 */
	private final int mWidth;
	private final int mHeight;

	// ===========================================================
	// Constructors
	// ===========================================================


	@SuppressWarnings("deprecation")
	public APKEFilesTextureAtlasSource(final String pathInZip, final int pTexturePositionX, final int pTexturePositionY) {
		super(pTexturePositionX, pTexturePositionY);
		
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// Only the bounds are decoded here, so outWidth/outHeight get filled without allocating a
		// bitmap.
		decodeOptions.inJustDecodeBounds = true;

		boolean loaded = false;
		
		InputStream in = null;

		// Set up front so toString, deepCopy and the loaders still have a path when none of the
		// three candidates exists.
		pathInside = pathInZip;

		if (APKEFilesLoader.getInstanceNew().isFileExists(pathInZip)) {
			try{
				in = APKEFilesLoader.getInstanceNew().getStream(pathInZip);
				
				BitmapFactory.decodeStream(in,null, decodeOptions);
				
				pathInside = pathInZip;
				
				loaded = true;
			}finally {
				StreamUtils.close(in);
			}
		}
		if (!loaded){
			// Swaps the last four characters for ".jpg", so "maps/a.png" becomes "maps/a.jpg". A
			// path shorter than four characters throws StringIndexOutOfBoundsException here.
			String pathJPG = pathInZip.substring(0,pathInZip.length() - 4) + ".jpg";
			if (APKEFilesLoader.getInstanceNew().isFileExists(pathJPG)) {
				try{
					in = APKEFilesLoader.getInstanceNew().getStream(pathJPG);
					
					BitmapFactory.decodeStream(in,null, decodeOptions);
					
					pathInside = pathJPG;
					
					loaded = true;
				}finally {
					StreamUtils.close(in);
				}
			}
		}
		// The .png candidate is tried only when neither the given path nor the .jpg variant was
		// found.
		if (!loaded){
			String pathPNG = pathInZip.substring(0,pathInZip.length() - 4) + ".png";
			if (APKEFilesLoader.getInstanceNew().isFileExists(pathPNG)) {
				try{
					in = APKEFilesLoader.getInstanceNew().getStream(pathPNG);
					
					BitmapFactory.decodeStream(in,null, decodeOptions);
					
					pathInside = pathPNG;
					
					loaded = true;
				}finally {
					StreamUtils.close(in);
				}
			}
		}
		
		if (!loaded) Log.e("APKEFilesTextureAtlasSource", pathInZip+" not found!");

		
		// These are read even when no file was found, in which case no decode ran to fill them.
		this.mWidth = decodeOptions.outWidth;
		this.mHeight = decodeOptions.outHeight;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@SuppressWarnings("deprecation")
	@Override
	public Bitmap onLoadBitmap(final Config pBitmapConfig) {
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = pBitmapConfig;
		
		// replaceAll takes a regex; the patterns match only a literal extension at the end. From "maps/a.png" this gives
		// RGB "maps/a.jpg" and alpha "maps/a_.png". From "maps/a.jpg" the RGB path is unchanged
		// and the alpha path is "maps/a_.png".
		String filePathRGB = pathInside.replaceAll("\\.png$", ".jpg");
		String filePathAlpha = pathInside.replaceAll("\\.png$", "_.png").replaceAll("\\.jpg$", "_.png");
		// The split form is used only when both files exist. The RGB part is decoded without alpha
		// as RGB_565, the alpha part in the requested config, and the two are combined.
		if (APKEFilesLoader.getInstanceNew().isFileExists(filePathRGB) && APKEFilesLoader.getInstanceNew().isFileExists(filePathAlpha)){ 
			Bitmap RGB = APKEFilesLoader.getInstanceNew().getImage(filePathRGB, Config.RGB_565);
			Bitmap ALPHA = APKEFilesLoader.getInstanceNew().getImage(filePathAlpha, pBitmapConfig);
			return MiscFuncs.mergeRGBAlpha(RGB,ALPHA);
		}else{
			// Used when either half of the pair is missing, for example a plain "maps/a.png" with
			// no "maps/a_.png" next to it.
			return normalLoadBitmap(pBitmapConfig);
		}
	}
	
	@SuppressWarnings("deprecation")
	private Bitmap normalLoadBitmap(final Config pBitmapConfig) {
		Bitmap bitmap = null;
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = pBitmapConfig;

		InputStream in = null;
		// Decodes the resolved path directly. If it is absent, the .png variant is opened without
		// checking that it exists. For "maps/a.jpg" that is "maps/a.png".
		if (APKEFilesLoader.getInstanceNew().isFileExists(pathInside)) {
			try{
				in = APKEFilesLoader.getInstanceNew().getStream(pathInside);
				bitmap = BitmapFactory.decodeStream(in,null, decodeOptions);
			}finally {
				StreamUtils.close(in);
			}
		}else {
			try{
				in = APKEFilesLoader.getInstanceNew().getStream(pathInside.substring(0,pathInside.length() - 4) + ".png");
				bitmap = BitmapFactory.decodeStream(in,null, decodeOptions);
			}finally {
				StreamUtils.close(in);
			}

		}

		// Null when decoding fails.
		return bitmap;
	}


	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.pathInside + ")";
	}

	/**
	 * The copy repeats the constructor's file lookup and atlas position 0,0, not this instance's
	 * position.
	 */
	@Override
	public IBitmapTextureAtlasSource deepCopy() {
		/* Since we are using the same filenames we can create a new instance of this type. */
		return new APKEFilesTextureAtlasSource(this.pathInside, 0, 0);
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}
}
