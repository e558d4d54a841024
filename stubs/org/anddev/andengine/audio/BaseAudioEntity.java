// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.audio;

/** A sound or a piece of music that plays silently: it only keeps its state. */
public abstract class BaseAudioEntity {

	private final BaseAudioManager<?> mAudioManager;
	protected boolean mPlaying;
	protected boolean mLooping;
	protected float mVolume = 1;
	protected boolean mReleased;

	public BaseAudioEntity(final BaseAudioManager<?> pAudioManager) {
		this.mAudioManager = pAudioManager;
	}

	public void play() {
		this.mPlaying = true;
	}

	public void stop() {
		this.mPlaying = false;
	}

	public void pause() {
		this.mPlaying = false;
	}

	public void resume() {
		this.mPlaying = true;
	}

	public boolean isPlaying() {
		return this.mPlaying;
	}

	public void setLooping(final boolean pLooping) {
		this.mLooping = pLooping;
	}

	public float getVolume() {
		return this.mVolume;
	}

	public void setVolume(final float pVolume) {
		this.mVolume = pVolume;
	}

	public float getActualVolume() {
		return this.mVolume * this.mAudioManager.getMasterVolume();
	}

	public void release() {
		this.mPlaying = false;
		this.mReleased = true;
	}
}
