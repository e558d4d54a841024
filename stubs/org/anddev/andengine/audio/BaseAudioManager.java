// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.audio;

import java.util.ArrayList;

public abstract class BaseAudioManager<T extends BaseAudioEntity> {

	protected final ArrayList<T> mAudioEntities = new ArrayList<T>();
	protected float mMasterVolume = 1;

	public synchronized void add(final T pAudioEntity) {
		this.mAudioEntities.add(pAudioEntity);
	}

	public synchronized boolean remove(final T pAudioEntity) {
		return this.mAudioEntities.remove(pAudioEntity);
	}

	public float getMasterVolume() {
		return this.mMasterVolume;
	}

	/**
	 * Only stores the value, whereas AndEngine also tells each registered entity that the master
	 * volume changed.
	 */
	public void setMasterVolume(final float pMasterVolume) {
		this.mMasterVolume = pMasterVolume;
	}

	public synchronized void releaseAll() {
		for(final T audioEntity : new ArrayList<T>(this.mAudioEntities)) {
			audioEntity.release();
		}
	}
}
