/*
 * Reads files out of the expansion zip archive: images decoded into bitmaps, raw streams, and
 * existence checks. getInstanceNew must run first, because it opens the archive into the shared
 * static field on its first call. If that open fails, the field stays null and every read method
 * then returns null or false instead of throwing.
 */
package com.elravo.mmandroid.dlc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.IOException;
import java.io.InputStream;

import org.anddev.andengine.util.StreamUtils;

public class APKEFilesLoader {

	private static APKEFilesLoader _instanceNew = null;
	private static ZipResourceFile expansionFile = null;

	/**
	 * Synchronized, so concurrent first calls create one instance and open the archive once. The
	 * instance is kept even when opening throws, so a failed open is not retried later.
	 */
	public static synchronized APKEFilesLoader getInstanceNew() {
		if (_instanceNew == null) {
			_instanceNew = new APKEFilesLoader();
			String fileName = Helpers.getExpansionAPKFileName(LiquidStorage.getCurrentActivity(), true, 297);
			try {
				expansionFile = new ZipResourceFile(Helpers.generateSaveFileName(LiquidStorage.getCurrentActivity(), fileName));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return _instanceNew;
	}

	/**
	 * Decodes with the requested config, then copies onto a fresh ARGB_8888 bitmap from the shared
	 * allocator and recycles the decoded one, so the result is ARGB_8888 whatever config was
	 * passed. A missing entry returns null. Any exception, including a failed decode, is logged,
	 * the stream is closed and null is returned.
	 */
	public Bitmap getImage(String filePath, Bitmap.Config bitmapConfig) {
		Bitmap bitmap = null;
		if (expansionFile != null) {
			InputStream fileStream = null;
			try {
				fileStream = expansionFile.getInputStream(filePath);
				if (fileStream == null)
					return bitmap;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A 16 KB scratch buffer that the decoder uses during this decode.
				opt.inTempStorage = new byte[16 * 1024];
				opt.inPreferredConfig = bitmapConfig;
				opt.inPurgeable = true;
				Bitmap cur = BitmapFactory.decodeStream(fileStream, null, opt);
				bitmap = MiscFuncs.bitmapFactory.alloc(cur.getWidth(),
						cur.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(cur, 0, 0, null);
				cur.recycle();
				fileStream.close();
			} catch (Exception e) {
				Log.e("APKEFilesLoader|getImage", "error "+e.getMessage()+" filePath="+filePath);
				StreamUtils.close(fileStream);
				return null;
			}
		}
		return bitmap;
	}
	
	public Bitmap getImage(String filePath) {
		return getImage(filePath, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * The caller owns the returned stream and must close it. It is null when the archive is not
	 * open, the entry is absent or reading fails.
	 */
	public InputStream getStream(String filePath){
		InputStream stream = null; 
		if (expansionFile != null){
			try {
				stream = expansionFile.getInputStream(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stream;
	}

	/**
	 * Opens the entry and closes it at once; an IOException counts as absent.
	 */
	public boolean isFileExists(String filePath) {
		if (expansionFile != null)
			try {
		          InputStream fileStream = expansionFile.getInputStream(filePath);
		          if (fileStream != null){
		        	  StreamUtils.close(fileStream);
		        	  return true;
		          } else {
		        	  StreamUtils.close(fileStream);
		        	  return false;
		          }
		     } catch (IOException e) {
		     }
		return false;
	}
}
