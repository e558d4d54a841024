// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.util;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;

/**
 * An entity that hands its callback a bitmap of the requested size when it is next drawn. The
 * stand-in renders nothing, so the bitmap is blank.
 */
public class ScreenGrabber extends Entity {

	private int mGrabWidth;
	private int mGrabHeight;
	private IScreenGrabberCallback mScreenGrabCallback;
	private boolean mScreenGrabPending = false;

	public void grab(final int pGrabWidth, final int pGrabHeight, final IScreenGrabberCallback pScreenGrabCallback) {
		this.mGrabWidth = pGrabWidth;
		this.mGrabHeight = pGrabHeight;
		this.mScreenGrabCallback = pScreenGrabCallback;
		this.mScreenGrabPending = true;
	}

	@Override
	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		if(this.mScreenGrabPending) {
			this.mScreenGrabPending = false;
			final IScreenGrabberCallback callback = this.mScreenGrabCallback;
			final Bitmap bitmap;
			try {
				bitmap = Bitmap.createBitmap(this.mGrabWidth, this.mGrabHeight, Bitmap.Config.ARGB_8888);
			} catch (final Exception e) {
				callback.onScreenGrabFailed(e);
				return;
			}
			callback.onScreenGrabbed(bitmap);
		}
	}

	public static interface IScreenGrabberCallback {
		public void onScreenGrabbed(final Bitmap pBitmap);

		public void onScreenGrabFailed(final Exception pException);
	}
}
