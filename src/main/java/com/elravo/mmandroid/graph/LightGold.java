/*
 * Plays a short gold light burst made of three sprites, all drawn from the light texture region. A
 * tall starfall strip inside a clipping window slides along Y and then shrinks vertically. A small
 * light grows and is then hidden, and a spark grows and then fades while still growing. When the
 * starfall sequence ends, the whole entity removes itself from the scene.
 */
package com.elravo.mmandroid.graph;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.TextureManagerMH;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.path.Direction;

public class LightGold extends Entity{
	public Direction mDirection;

	/**
	 * The sizes are public and static, so changing one affects every instance created after the
	 * change. hClip works out to 1250.6/2 = 625.3.
	 */
	public static float wStarfall = 51.5f;
	public static float hStarfall = 1250.6f;
	public static float wClip = 91;
	public static float hClip = hStarfall/2.0f;
	public static float wLight = 53.5f;
	public static float hLight = 34.5f;
	public static float wSpark = 256;
	public static float hSpark = 256;
	
	
	public LightGold(final float pX, final float pY, Direction pDirection) {
		super(pX, pY);
		mDirection = pDirection;
		initEffect();
	}
	
	public void initEffect(){
		TextureRegion regionLight = TextureManagerMH.getInstance().getLightTextureRegion();
		TextureRegion regionLightCrop = TextureManagerMH.getInstance().getLightCropTextureRegion();
		float starfallStart = 0;
		float starfallEnd = 0;
		// For DOWN the strip moves from -875.42 (0.7 of 1250.6) to 0. Otherwise it moves from 0 up
		// to -875.42.
		if(mDirection == Direction.DOWN){
			starfallStart = -hStarfall*0.70f;
		}else{
			starfallEnd = -hStarfall*0.70f;
		}
		
		// The clip window is 51.5 wide, centred on x, and 437.71 high (0.35 of 1250.6), ending at
		// y=0.
		ClippingEntity clippingEntity = new ClippingEntity(-wStarfall*0.5f, -hStarfall*0.35f, wStarfall, hStarfall*0.35f);
		Sprite starfall = new Sprite(0, hStarfall*0.5f, wStarfall, hStarfall, regionLight);
		starfall.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		starfall.setScaleCenter(wStarfall*0.5f, hStarfall*0.5f);
		// The steps run one after another: a 0.3s move, a 0.3s vertical squash from 1 to 0.042,
		// then 0.2s from 0.042 to 0.043, for 0.8s in all. X scale stays at 1.
		SequenceEntityModifier sem = new SequenceEntityModifier(
				new IEntityModifier.IEntityModifierListener(){

					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
						
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						pItem.setAlpha(0);
						
						//remove particle
						final BaseGameActivity activity = (BaseGameActivity) LiquidStorage.getCurrentActivity();
						// Detaching the whole LightGold is posted to the scene's runnable queue
						// instead of being done inside the modifier callback.
						activity.getEngine().getScene().postRunnable(new Runnable(){
							@Override
							public void run() {
								detachSelf();						
							}
						});
						
					}					
					
				},
				new MoveYModifier(0.3f, starfallStart, starfallEnd),
				new ScaleModifier(0.3f, 1.0f, 1.0f, 1.0f, 0.042f),
				new ScaleModifier(0.2f, 1.0f, 1.0f, 0.042f, 0.043f)
				
				);
		starfall.registerEntityModifier(sem);
		
		clippingEntity.attachChild(starfall);
		
		attachChild(clippingEntity);
		
		
		Sprite light = new Sprite(-wLight/2.0f, -hLight*0.5f, wLight, hLight, regionLight);
		light.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		light.setScaleCenter(wLight/2.0f, hLight/2.0f);
		light.setScale(0.471f, 0.489f);
		// The light grows to full size over 0.3s and then holds for 0.5s, so it also finishes at
		// 0.8s, when its alpha is set to 0.
		light.registerEntityModifier(new SequenceEntityModifier(
				new IEntityModifier.IEntityModifierListener(){

					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
						
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						pItem.setAlpha(0.0f);
					}					
					
				},
				new ScaleModifier(0.3f, 0.471f, 1.0f, 0.489f, 1.0f),
				new DelayModifier(0.5f)
				
				));
		attachChild(light);
		
		Sprite spark = new Sprite(-wSpark*0.5f, -hSpark*0.5f, wSpark, hSpark, regionLight);
		spark.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spark.setScaleCenter(wSpark*0.5f, hSpark*0.5f);
		spark.setScale(0.197f, 0.202f);
		// The spark's sequence totals 0.167+0.3+0.23 = 0.697s, so it has fully faded before the
		// 0.8s self-detach.
		spark.registerEntityModifier(new SequenceEntityModifier(				
				new DelayModifier(0.167f),
				new ScaleModifier(0.3f, 0.197f, 0.278f, 0.202f, 0.284f),
				new ParallelEntityModifier(new AlphaModifier(0.23f, 1.0f, 0.0f),
						new ScaleModifier(0.23f, 0.278f, 0.50f, 0.284f, 0.50f))));
				
		attachChild(spark);
	}

}
