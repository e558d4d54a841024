// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.audio.sound;

import java.io.IOException;

import android.content.Context;

import org.anddev.andengine.util.StreamUtils;

/** Makes silent sounds. An asset must exist (else IOException); a path is taken as it is. */
public class SoundFactory {

	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath;
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		StreamUtils.close(pContext.getAssets().open(sAssetBasePath + pAssetPath));
		return createSound(pSoundManager);
	}

	public static Sound createSoundFromPath(final SoundManager pSoundManager, final String pPath) throws IOException {
		return createSound(pSoundManager);
	}

	private static Sound createSound(final SoundManager pSoundManager) {
		final Sound sound = new Sound(pSoundManager);
		pSoundManager.add(sound);
		return sound;
	}
}
