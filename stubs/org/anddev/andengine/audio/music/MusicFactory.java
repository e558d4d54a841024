// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.audio.music;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import android.content.Context;

import org.anddev.andengine.util.StreamUtils;

/** Makes silent music. The asset or file must exist and be readable, else IOException. */
public class MusicFactory {

	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath;
	}

	public static Music createMusicFromAsset(final MusicManager pMusicManager, final Context pContext, final String pAssetPath) throws IOException {
		StreamUtils.close(pContext.getAssets().open(sAssetBasePath + pAssetPath));
		return createMusic(pMusicManager);
	}

	public static Music createMusicFromFile(final MusicManager pMusicManager, final File pFile) throws IOException {
		if(!pFile.canRead()) {
			throw new FileNotFoundException(pFile.getPath());
		}
		return createMusic(pMusicManager);
	}

	private static Music createMusic(final MusicManager pMusicManager) {
		final Music music = new Music(pMusicManager);
		pMusicManager.add(music);
		return music;
	}
}
