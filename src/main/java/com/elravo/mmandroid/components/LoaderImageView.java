/*
 * Turns image paths into Bitmaps for ImageViews, with a fallback at each stage. Most public entry
 * points reach getPackBitmapFromExtFiles. It rewrites the path toward gfx/images_pack/ and .png
 * and asks APKEFilesLoader for the image. If that fails it tries a split pair of an RGB .jpg and
 * an alpha _.png, and finally decodes a bundled drawable. Other helpers load downloadable UI art
 * through ContentManager or mask a drawable resource into an oval avatar. The view and resource
 * lookups use LiquidStorage.getCurrentActivity(), so an activity must be current when these run.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dlc.APKEFilesLoader;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.IOException;

public class LoaderImageView extends ImageView{
	/**
	 * Builds the view on the current activity rather than on a passed Context, then fills it
	 * through the same fallback chain as getBitmap.
	 */
	public LoaderImageView(String filePath) {
		super(LiquidStorage.getCurrentActivity());
		setImageBitmap(getBitmap(filePath));
	}
	
	/**
	 * A null view is logged and ignored instead of throwing; otherwise the bitmap comes from
	 * getBitmap, whose last resort is R.drawable.item.
	 */
	public static void LoaderImageViewToExist(ImageView iv, String filePath) {
		if (iv == null) {
			Log.e("LoaderImage", "view == null");
			return;
		}
		iv.setImageBitmap(getBitmap(filePath));
	}
	
	/**
	 * Same as LoaderImageViewToExist, but the caller chooses the drawable used when every pack
	 * lookup fails; passing 0 keeps R.drawable.item.
	 */
	public static void LoaderImageViewToExistNeedStub(ImageView iv, String filePath, int alternativeImage) {
		if (iv == null) {
			Log.e("LoaderImage", "view == null");
			return;
		}
		iv.setImageBitmap(getPackBitmapFromExtFiles(filePath, alternativeImage));
	}
	
	public static Bitmap getBitmap(String filePath) {
		return getPackBitmap(filePath);
	}
	
	/**
	 * The View is cast to ImageView, so passing any other view type throws ClassCastException. The
	 * bitmap comes from ContentManager.getBitmapForUI, not from the image pack chain.
	 */
	public static void loadDownloadableBitmapToUi(View iv, String filePath) {
		((ImageView) iv).setImageBitmap(ContentManager.getBitmapForUI(filePath));
	}
	
	public static void loadRoundAvatar(ImageView iv, int resourseId) {
		Bitmap avatar = getRoundAvatarBitmap(iv.getContext(), resourseId);
		iv.setImageBitmap(avatar);
	}
	
	private static Bitmap getRoundAvatarBitmap(Context context, int resourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		return getRoundAvatarBitmap(bitmap);
	}

	/**
	 * Paints an opaque oval that fills the bitmap bounds onto a new ARGB_8888 canvas, then draws
	 * the source with SRC_IN so only pixels inside the oval survive. A square source gives a
	 * circle; a 100x60 source gives a 100x60 ellipse. The paint color matters only through its
	 * full alpha, since SRC_IN keeps the source colors.
	 */
	private static Bitmap getRoundAvatarBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xFF424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent so the corners outside the oval stay see-through
		// in the output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawOval(new RectF(rect), paint);               
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	/**
	 * Prefix for downloadable UI art, for example path_to_ui + "marafon_bg.jpg" in MarathonWindow.
	 */
	public final static String path_to_ui = "gfx/drawable_resources/";
	
	/**
	 * Tries three sources in order: the processed path as one image from APKEFilesLoader, then an
	 * RGB/alpha pair merged by MiscFuncs.mergeRGBAlpha, then MiscFuncs.getPackBitmap on the same
	 * pair. If all of them fail, it decodes alternativeImage, or R.drawable.item when that is 0,
	 * so the caller gets a bundled drawable instead of an exception.
	 */
	private static final Bitmap getPackBitmapFromExtFiles(String filePath, int alternativeImage) {
		Bitmap bit = APKEFilesLoader.getInstanceNew().getImage(processFilePath(filePath));
		if (bit == null) {
			filePath = processFilePath(filePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
            // Example: "gfx/images_pack/a.png" gives RGB "gfx/images_pack/a.jpg" and alpha
            // "gfx/images_pack/a_.png". A path already ending in .jpg keeps it for RGB and still
            // maps to a_.png for alpha. The $ anchors touch only the extension.
            String filePathRGB = filePath.replaceAll("\\.png$", ".jpg");
            String filePathAlpha = filePath.replaceAll("\\.png$", "_.png").replaceAll("\\.jpg$", "_.png");
            try {
            	// The RGB half is requested as RGB_565, which has no alpha channel, so
            	// transparency comes only from the _.png half.
            	Bitmap bitmapRGB = APKEFilesLoader.getInstanceNew().getImage(filePathRGB, Bitmap.Config.RGB_565);
            	if (bitmapRGB == null) {
            		// A missing half is turned into an exception so that control falls through to
            		// the MiscFuncs.getPackBitmap attempt in the catch block.
            		throw new NullPointerException();
            	}
            	
            	Bitmap bitmapAlpha = APKEFilesLoader.getInstanceNew().getImage(filePathAlpha);
            	if (bitmapAlpha == null) {
            		throw new NullPointerException();
            	}
            	
            	bit = MiscFuncs.mergeRGBAlpha(bitmapRGB, bitmapAlpha);
            	
            } catch (Exception e) {
            	try {
		    		bit = MiscFuncs.getPackBitmap(filePathRGB, filePathAlpha);
	    		} catch (Exception e1) {
	    			Log.e("LoaderImageView|getPackBitmap.", "Error loading image view. filePath = " +filePath + ". " + e1.toString());
	    			// Zero means no custom stub was given.
	    			if (alternativeImage != 0)
						bit = BitmapFactory.decodeResource(LiquidStorage.getCurrentActivity().getResources(), alternativeImage, options);
					else 
		    			bit = BitmapFactory.decodeResource(LiquidStorage.getCurrentActivity().getResources(), R.drawable.item, options);
	    		}
            }
		}
		
		return bit;
	}
	
	/**
	 * Reads the .png form of the processed path from ContentManager's asset directory on disk. If
	 * that decodes to null, it tries the split RGB/alpha pair and then a bundled drawable. When
	 * that last fallback is hit outside ON_ROOM while needToShowDownloadAll is set, it opens the
	 * download-all event window on the UI thread; inside ON_ROOM it clears the flag instead. Any
	 * exception from the outer block yields the shared getKostylIcon bitmap.
	 */
	private static Bitmap getPackBitmap(String filePath, int alternativeImage) {
		filePath = processFilePath(filePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		Bitmap bit;
		try {
			bit = BitmapFactory.decodeFile(ContentManager.getAssetDir(LiquidStorage.getCurrentActivity()) + filePath.replaceAll("\\.jpg$", ".png"), options);
			if (bit == null) {
                String filePathRGB = filePath.replaceAll("\\.png$", ".jpg");
                String filePathAlpha = filePath.replaceAll("\\.png$", "_.png").replaceAll("\\.jpg$", "_.png");
	    		try {
		    		bit = MiscFuncs.getPackBitmap(filePathRGB, filePathAlpha);
	    		} catch (Exception e) {
					Log.e("LoaderImageView|getPackBitmap.", "Error loading image view. filePath = " +filePath + ". " + e.toString());
					if (alternativeImage != 0)
						bit = BitmapFactory.decodeResource(LiquidStorage.getCurrentActivity().getResources(), alternativeImage, options);
					else 
						bit = BitmapFactory.decodeResource(LiquidStorage.getCurrentActivity().getResources(), R.drawable.item, options);
					if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM &&
							LiquidStorage.needToShowDownloadAll) {
						LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(),
										EventMessageData.EventMessageStorage.getEventForDownloadAll());
								
							}
						});
					} else if (LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM) {
						LiquidStorage.needToShowDownloadAll = false;
					} 
				}
            }
        } catch (Exception e) {
            bit = getKostylIcon();
        }
		return bit;
	}
	
	/**
	 * The one-argument entry used by getBitmap: there is no custom stub, so R.drawable.item is the
	 * final fallback.
	 */
	private static Bitmap getPackBitmap(String filePath) {
		return getPackBitmapFromExtFiles(filePath, 0);
	}
	
	private static Bitmap kostylIcon = null;
	
	/**
	 * Created on the first call as an 8x8 RGB_565 bitmap, and the same instance is returned to
	 * every later caller. No single caller should recycle it or draw into it.
	 */
	public static Bitmap getKostylIcon() {
		if (kostylIcon == null) {
			kostylIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		}
		return kostylIcon;
	}
	
	/**
	 * Loads the processed path straight from assets via MiscFuncs.loadBitmapFromAsset with no
	 * RGB/alpha split. An IOException is logged and R.drawable.item is returned instead.
	 */
	private static Bitmap getNotPackBitmap(String filePath) {
		try {
			filePath = processFilePath(filePath);
			return MiscFuncs.loadBitmapFromAsset(filePath);
		} catch (IOException e) {
			Log.e("LoaderImageView|getNotPackBitmap", "Error loading image view. filePath = " +filePath + ". " + e.toString());
	    	return BitmapFactory.decodeResource(LiquidStorage.getCurrentActivity().getResources(), R.drawable.item);
	    }
	}
	
	// path to images_pack
	public static String processFilePath(String filePath) {
		// Example: "gfx/images/hero.swf" becomes "gfx/images_pack/hero.png". The extension is
		// rewritten first, then every gfx/images/ segment.
		return forceReplaceFileExtension(filePath).replaceAll("gfx/images/", "gfx/images_pack/");
	}
	
	public static String forceReplaceFileExtension(String filePath) {
		// Maps a .swf name to its .png counterpart, for example "a.swf" to "a.png"; paths without
		// .swf pass through unchanged.
		return filePath.replaceAll(".swf", ".png");
	}
}
