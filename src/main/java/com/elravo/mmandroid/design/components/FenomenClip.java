package com.elravo.mmandroid.design.components;

import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Shows the animation of a room's phenomenon on the map, centred on the given point. The frames
 * are the 256x256 slots of the phenomenon's atlas, two per row.
 */
public class FenomenClip implements AnimatedSprite.IAnimationListener {

	private static final int FRAME_SIZE = 256;
	private static final long FRAME_DURATION = 150;

	private Entity mContainer;
	/**
	 * Stays null for an animation type that has no atlas.
	 */
	public AnimatedSprite _mainClip = null;
	private int frames = 4;

	public FenomenClip(Entity atContainer, FenomenData fenomen, float centerX, float centerY) {
		mContainer = atContainer;

		ITexture texture = null;
		String animation = fenomen.animation;
		if (FenomenData.ANIMATION_TYPE_FLARE.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonFlareTexture();
			// The flare atlas holds two frames side by side.
			frames = 2;
		} else if (FenomenData.ANIMATION_TYPE_FLARE_2.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonFlare2Texture();
		} else if (FenomenData.ANIMATION_TYPE_IDOL.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonIdolTexture();
		} else if (FenomenData.ANIMATION_TYPE_STORM.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonStormTexture();
		} else if (FenomenData.ANIMATION_TYPE_GOLEM.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonGolemTexture();
		} else if (FenomenData.ANIMATION_TYPE_UFO.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonUfoTexture();
		} else if (FenomenData.ANIMATION_TYPE_MIRROR.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonMirrorTexture();
		} else if (FenomenData.ANIMATION_TYPE_SMOKE.equals(animation)) {
			texture = TextureManagerMH.getInstance().getPhenomenonSmokeTexture();
		}
		if (texture == null)
			return;

		// The map loads only some of these atlases; loading one that is already loaded does nothing.
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(texture);

		int rows = frames / 2;
		_mainClip = new AnimatedSprite(centerX - FRAME_SIZE / 2f, centerY - FRAME_SIZE / 2f, FRAME_SIZE, FRAME_SIZE,
				new TiledTextureRegion(texture, 0, 0, 2 * FRAME_SIZE, rows * FRAME_SIZE, 2, rows));
		onAnimationEnd(_mainClip);
		atContainer.attachChild(_mainClip);
	}

	/**
	 * Each pass plays every frame once and the next pass starts when it ends.
	 */
	@Override
	public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
		long[] durations = new long[frames];
		for (int i = 0; i < frames; i++)
			durations[i] = FRAME_DURATION;
		pAnimatedSprite.animate(durations, 0, frames - 1, 0, this);
	}

	public void removeClip() {
		// Detached on the engine update thread, like the other map clips.
		if (mContainer != null && _mainClip != null) {
			final AnimatedSprite clip = _mainClip;
			GameObjectManager.get().getEngine().runOnUpdateThread(new Runnable() {

				@Override
				public void run() {
					clip.detachSelf();
				}
			});
		}
	}
}
