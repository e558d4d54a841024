/*
 * Plugs into Universal Image Loader as its decoder: it ignores the decoding options, logs the
 * image URI and lets LoaderImageView.getBitmap turn that URI into the bitmap.
 */
package com.elravo.mmandroid.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.elravo.mmandroid.components.LoaderImageView;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

public class AssetImageDecoder implements ImageDecoder {

    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        String file = imageDecodingInfo.getImageUri();
        Log.d("Cache", "decoded " + file);
        return LoaderImageView.getBitmap(file);
    }
}
