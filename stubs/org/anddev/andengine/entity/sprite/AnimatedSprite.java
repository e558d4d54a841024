// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * A tiled sprite that steps through tiles pFirstTileIndex..pLastTileIndex, showing tile i for
 * pFrameDurations[i - pFirstTileIndex] ms. It plays pLoopCount + 1 times (LOOP_CONTINUOUSLY: for
 * ever), then tells its listener.
 */
public class AnimatedSprite extends TiledSprite {

	public static final int LOOP_CONTINUOUSLY = -1;

	private boolean mAnimationRunning;
	private long[] mFrameDurations;
	private int mFirstTileIndex;
	private int mFrameCount;
	private int mLoopCount;
	private long mAnimationProgress;
	private long mAnimationDuration;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTiledTextureRegion);
	}

	public AnimatedSprite(final float pX, final float pY, final float pTileWidth, final float pTileHeight, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion);
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	/**
	 * Frame durations and the tile range are not checked here, unlike AndEngine, which throws
	 * IllegalArgumentException when fewer than two tiles are named or the array length differs
	 * from the tile count; here a shorter array fails with ArrayIndexOutOfBoundsException.
	 */
	public AnimatedSprite animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final int pLoopCount, final IAnimationListener pAnimationListener) {
		this.mFrameDurations = pFrameDurations;
		this.mFirstTileIndex = pFirstTileIndex;
		this.mFrameCount = pLastTileIndex - pFirstTileIndex + 1;
		this.mLoopCount = pLoopCount;
		this.mAnimationListener = pAnimationListener;
		this.mAnimationProgress = 0;
		long duration = 0;
		for(int i = 0; i < this.mFrameCount; i++) {
			duration += pFrameDurations[i];
		}
		this.mAnimationDuration = duration;
		this.mAnimationRunning = true;
		this.setCurrentTileIndex(pFirstTileIndex);
		return this;
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		this.mAnimationRunning = false;
		this.setCurrentTileIndex(pTileIndex);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if(!this.mAnimationRunning) {
			return;
		}
		this.mAnimationProgress += (long) (pSecondsElapsed * 1000);
		while(this.mAnimationRunning && this.mAnimationDuration > 0 && this.mAnimationProgress >= this.mAnimationDuration) {
			this.mAnimationProgress -= this.mAnimationDuration;
			if(this.mLoopCount != LOOP_CONTINUOUSLY) {
				this.mLoopCount--;
				if(this.mLoopCount < 0) {
					this.mAnimationRunning = false;
					this.setCurrentTileIndex(this.mFirstTileIndex + this.mFrameCount - 1);
					if(this.mAnimationListener != null) {
						this.mAnimationListener.onAnimationEnd(this);
					}
					return;
				}
			}
		}
		long progress = this.mAnimationProgress;
		int frame = 0;
		while(frame < this.mFrameCount - 1 && progress >= this.mFrameDurations[frame]) {
			progress -= this.mFrameDurations[frame];
			frame++;
		}
		this.setCurrentTileIndex(this.mFirstTileIndex + frame);
	}

	public static interface IAnimationListener {
		public void onAnimationEnd(final AnimatedSprite pAnimatedSprite);
	}
}
