/*
 * Shows a lock sprite over a room: a still, smaller closed lock at first, a looping pulse once it
 * can be unlocked, and removal from the scene at the end. The constructor builds the sprite and
 * puts it in its first state before attaching it to the given container, and later calls to
 * setState switch between the states.
 */
package com.elravo.mmandroid.components.roomui;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.TextureManagerMH;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class RoomLockAnim {

	public static final byte START_STATE  = 0;
	public static final byte UNBLOCK_STATE  = 1;
	public static final byte REMOVE_STATE = 2;
	
	private static final float SCALE0 = 0.5f;
	private static final float SCALE1 = 0.6f;
	private static final float SCALE2 = 0.7f;
	
	private AnimatedSprite lockClip = null;	
	private float posX;
	private float posY;
	
	public RoomLockAnim(Entity container, float x, float y) {
	
		// Centres the 63-wide sprite on x by shifting it 31.5 left, and moves it 52 up from y.
		posX = x - 63 / 2f;
		posY = y - 104 / 2f ;
		
		// The 126x96 region is cut into 2 columns and 1 row, giving two 63x96 tiles that match the
		// sprite's own size.
		lockClip = new AnimatedSprite(
			posX , posY,
			63, 96,
			new TiledTextureRegion(
					TextureManagerMH.getInstance().getAtlasDropTexture(),
					271, 265,
					126, 96, 2, 1) );
		setState(START_STATE);
		container.attachChild(lockClip);
	}
	
	public void setState(byte state) {

		// Dropping all modifiers first stops a running pulse, so it does not go on after the state
		// changes; an unknown state value only does this.
		lockClip.clearEntityModifiers();
		
		if( state == START_STATE ) {
			lockClip.setCurrentTileIndex(1);
			lockClip.setScale(SCALE0);
			lockClip.setColor(1f, 1f, 1f);
		} else if( state == UNBLOCK_STATE ) {
			lockClip.setCurrentTileIndex(0);
			lockClip.setScale(SCALE1);
			
			final float duration = 0.5f;
			// Each cycle scales 0.6 to 0.7 and back over 0.5 s each way, tinting red and green
			// from 1 to 1.5 with blue at 0 and then back; at 1 s per cycle, 3000 loops last about
			// 3000 s.
			final LoopEntityModifier loopPulse = new LoopEntityModifier(						
					new SequenceEntityModifier(
							new ParallelEntityModifier(
									new ScaleModifier(duration, SCALE1, SCALE2),
									new ColorModifier(duration, 1f , 1.5f, 1f, 1.5f, 0f , 0f)),
							new ParallelEntityModifier(
									new ScaleModifier(duration, SCALE2, SCALE1),
									new ColorModifier(duration, 1.5f, 1f, 1.5f, 1f, 0f, 0f))),
							3000 );
			lockClip.registerEntityModifier(loopPulse);
		} else if( state == REMOVE_STATE ) {
			// Detaching is posted to the engine's update thread rather than done at once, so the
			// scene graph changes between updates.
			LiquidStorage.getActivity().runOnUpdateThread(new Runnable() {
				
				public void run() {
					lockClip.detachSelf();
				}
			});
		}
	}
}
