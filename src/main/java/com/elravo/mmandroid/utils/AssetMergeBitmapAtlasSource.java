/*
 * Supplies AndEngine texture atlases with a bitmap built from two assets: an RGB image and a
 * companion alpha image whose path is derived from the RGB path. The public constructors read only
 * the bounds of the RGB asset to fix the width and height. The package-private constructor takes
 * the size directly, which lets deepCopy skip that step. When AndEngine loads the texture,
 * onLoadBitmap passes fresh options to getBitmap, which loads the RGB asset, then the alpha asset,
 * and merges them with MiscFuncs.mergeRGBAlpha.
 */
package com.elravo.mmandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;

public class AssetMergeBitmapAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {
    // ===========================================================
    // Fields
    // ===========================================================

    private final Context mContext;
    private final String mAssetPathRGB;
    /**
     * Computed once by getFilePathAlpha from the RGB path.
     */
    private final String mAssetPathAlpha;
    private final int mWidth;
    private final int mHeight;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AssetMergeBitmapAtlasSource(final Context pContext, final String pAssetPath) {
        this(pContext, pAssetPath, 0, 0);
    }

    public AssetMergeBitmapAtlasSource(final Context pContext, final String pAssetPathRGB, final int pTexturePositionX, final int pTexturePositionY) {
        super(pTexturePositionX, pTexturePositionY);
        this.mContext = pContext;
        this.mAssetPathRGB = pAssetPathRGB;
        this.mAssetPathAlpha = getFilePathAlpha(pAssetPathRGB);
        BitmapFactory.Options spriteOptions = new BitmapFactory.Options();
        spriteOptions.inScaled = false;
        // The size is read back from outWidth and outHeight after getBitmap has used these
        // options. With inScaled off it stays at the asset's own pixel size, matching what
        // onLoadBitmap later decodes.
        spriteOptions.inJustDecodeBounds = true;
        getBitmap(spriteOptions);
        this.mWidth = spriteOptions.outWidth;
        this.mHeight = spriteOptions.outHeight;
    }

    AssetMergeBitmapAtlasSource(final Context pContext, final String pAssetPathRGB, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight) {
        super(pTexturePositionX, pTexturePositionY);
        this.mContext = pContext;
        this.mAssetPathRGB = pAssetPathRGB;
        this.mAssetPathAlpha = getFilePathAlpha(pAssetPathRGB);
        this.mWidth = pWidth;
        this.mHeight = pHeight;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public int getWidth() {
        return this.mWidth;
    }

    @Override
    public int getHeight() {
        return this.mHeight;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public IBitmapTextureAtlasSource deepCopy() {
        // Passes on the already known size through the package-private constructor, so copying
        // does not read the asset again.
        return new AssetMergeBitmapAtlasSource(mContext, mAssetPathRGB, mTexturePositionX, mTexturePositionY, mWidth, mHeight);
    }

    /**
     * Returns the RGB bitmap with the alpha asset merged in when that asset loads. If the alpha
     * load returns null or throws IOException, the RGB bitmap comes back unmerged. An IOException
     * from the RGB asset yields null after logging, and so does running out of memory.
     */
    private Bitmap getBitmap(BitmapFactory.Options spriteOptions){
        Bitmap bmp = null;

        try {
            bmp = MiscFuncs.loadBitmapFromAssetMutable(mAssetPathRGB, spriteOptions);
            if (bmp != null) {
                try {
                    // This changes the caller's options object, so the alpha image is requested as
                    // ARGB_8888 whatever config the RGB image used.
                    spriteOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmapAlpha = MiscFuncs.loadBitmapFromAsset(mAssetPathAlpha, spriteOptions);
                    if (null == bitmapAlpha) {
                        // Do nothing
                    } else {
                        bmp = MiscFuncs.mergeRGBAlpha(bmp, bitmapAlpha);
                    }
                } catch (IOException ex) {
                    return bmp;
                }
            }
        } catch (IOException e){
            String errMsg = "Error loading bitmap atlas. " +
                            "filePathRGB = " + mAssetPathRGB + ". " +
                            "filePathAlpha = " + mAssetPathAlpha + ". " +
                            e.toString();
            Log.e("AssetMergeBitmapAtlasSource|getBitmap.", errMsg);
        }catch (OutOfMemoryError e) {
            bmp = null;
            String errMsg = "Out of memory loading bitmap " + mAssetPathRGB;
            Log.e("AssetMergeBitmapAtlasSource|getBitmap", errMsg);
        }

        return bmp;
    }

    @Override
    public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = pBitmapConfig;
        // Density scaling is off so the loaded bitmap matches the size reported by getWidth and
        // getHeight.
        decodeOptions.inScaled = false;
        return getBitmap(decodeOptions);
    }

    /**
     * Replaces the last four characters with "_.png", so "rooms/hall.jpg" becomes
     * "rooms/hall_.png". Paths shorter than four characters get an empty alpha path.
     */
    private String getFilePathAlpha(String filePathRGB) {
        String filePathAlpha;
        if (filePathRGB.length() < 4)
        {
            filePathAlpha = "";
        }
        else
        {
            String filePathAlphaNoExt = filePathRGB.substring(0, filePathRGB.length() - 4);
            filePathAlpha = filePathAlphaNoExt + "_.png";
        }
        return filePathAlpha;
    }
}
