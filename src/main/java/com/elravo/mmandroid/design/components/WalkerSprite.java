/*
 * Combines a monster sprite and its name ribbon into one walker graphic, stacked vertically and
 * centred on the wider of the two. The constructor measures and lays them out once, which fixes
 * the width and height. changeSprite swaps only the monster image, on the update thread. showArrow
 * adds a bobbing arrow as a child of the monster sprite, and hideArrow detaches it but keeps it
 * for reuse.
 */
package com.elravo.mmandroid.design.components;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.graph.FootStepContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.primitive.BaseRectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseLinear;

public class WalkerSprite extends BaseRectangle
{
	
	
	//стрелочка над монстром
    public Sprite arrow;
	
	private Sprite monster;
	private MonsterRibbon ribbon;
	
	public FootStepContainer fc;
	
	/**
	 * Widest child width and stacked height, both set in the constructor and never lowered
	 * afterwards.
	 */
	private float maxWidth = 0;
	private float sumHeight = 0;

	public WalkerSprite(TextureRegion monsterRegion, MonsterRibbon ribbon)
	{
	  super(0, 0, 0, 0);
	  
	  this.ribbon = ribbon;
	  this.monster= new Sprite(0, 0, monsterRegion);
	  
	  //позиционирование спрайтов
	  
	  List<RectangularShape> shapes = new LinkedList<RectangularShape>();
	  Queue<Float> offsets = new LinkedList<Float>();
	  
	  // One offset per shape. layout removes one for each shape, so a shorter queue would throw.
	  offsets.add(0f);
	  offsets.add(0f);
	  
	  shapes.add(monster);
	  shapes.add(ribbon);
	  
	  calcWidth(shapes);
	  // Order matters: layout centres each shape on maxWidth, so calcWidth must run first.
	  layout(shapes, offsets);
	  
	  attachChild(monster);
	  attachChild(ribbon);
	}

	public void changeSprite(final TextureRegion monsterRegion) {

		LiquidStorage.getMapActivity().runOnUpdateThread(new Runnable() {
			@Override
			public void run()
			{
				//Новое изображение
				hideArrow();
				
				// The hideArrow call above detaches the arrow from the old sprite, so a later
				// showArrow finds it without a parent and attaches it to the new one. The old
				// sprite's modifiers are cleared before it is detached.
				monster.clearEntityModifiers();
				monster.detachSelf();
				
				// The new sprite is centred on maxWidth at y 0 without running layout again, so
				// width, height and the ribbon position stay those of the first image.
				monster= new Sprite(0, 0, monsterRegion);
				monster.setPosition((maxWidth - monster.getWidth()) / 2, 0);
					
				// Attached after the ribbon, so it comes later in the child order.
				attachChild(monster);
			}}
			);		
	}
	
	private void calcWidth(List<RectangularShape> shapes)
	  {
	    for(RectangularShape shape: shapes)
	    {
	      if(shape.getWidth() > maxWidth)
	      {
	        maxWidth = shape.getWidth();
	      } 
	    }
	  }

	  private void layout(List<RectangularShape> shapes, Queue<Float> offsets)
	  {
	    for(RectangularShape shape: shapes)
	    {
	      float offset = offsets.remove();
	      
	      sumHeight += offset;
	      
	      // Example: a monster 80x100 and a ribbon whose middle is 60 wide give maxWidth 80. The
	      // monster goes to (0, 0) and the ribbon is asked for (10, 100), then the ribbon's
	      // setPosition shifts left by its cap width so its text is centred. sumHeight ends at 100
	      // plus the ribbon height.
	      shape.setPosition((maxWidth - shape.getWidth()) / 2, sumHeight);
	      sumHeight += shape.getHeight();
	    }
	  }

	  @Override
	  public float getWidth()
	  {
	    return maxWidth;
	  }

	  @Override
	  public float getHeight()
	  {
	    return sumHeight;
	  }

	  @Override
	  public void setAlpha(final float pAlpha)
	  {
	    this.monster.setAlpha(pAlpha);
	    this.ribbon.setAlpha(pAlpha);
	    
	  }
	  
	  public MonsterRibbon getRibbon(){
		  return ribbon;
	  }

	  
	  
	  public void showArrow() {
		  if (arrow == null) {
			arrow = new Sprite(0, 0, MapGameObject.walkerSpriteFactory.getArrowDownRegion());
			// Centres the arrow over the monster and lifts it three quarters of its height above
			// the sprite's top.
			float x = monster.getWidth() * 0.5f - arrow.getWidth()*0.5f;
			float y = -arrow.getHeight() * 0.75f;
			arrow.setPosition(x, y);
			monster.attachChild(arrow);
			
			// The bob animation starts only when the arrow is first created; re-attaching reuses
			// the same arrow.
			registerMoveDown();
		  }else if (arrow.getParent() == null) {
			  monster.attachChild(arrow);
		  }
	}
	  
		private void registerMoveDown() {
			// Moves the arrow 20 pixels down in half a second. Its finish listener then starts the
			// move up, which in turn starts this again, giving an endless one-second bob.
			arrow.registerEntityModifier(new MoveModifier (0.5f, arrow.getX() , arrow.getX(), arrow.getY(), arrow.getY() + 20, new IEntityModifier.IEntityModifierListener()
			{
				@Override
				public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity){}

				@Override
				public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
					registerMoveUp();
				}
			}, EaseLinear.getInstance()));
	}
	  
		private void registerMoveUp() {
			arrow.registerEntityModifier(new MoveModifier (0.5f, arrow.getX() , arrow.getX(), arrow.getY(), arrow.getY() - 20, new IEntityModifier.IEntityModifierListener()
			{
				@Override
				public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity){}

				@Override
				public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
					registerMoveDown();
				}
			}, EaseLinear.getInstance()));
	}
	

	public void hideArrow() {
	    // Exceptions from detaching are printed and swallowed.
	    try {
		
	    	if (arrow != null) {
	    		arrow.detachSelf();
	    	} 

	    }catch(Exception ex) {ex.printStackTrace();}
	}


}
