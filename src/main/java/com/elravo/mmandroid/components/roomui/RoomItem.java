/*
 * Represents one findable object in a room scene, which can appear at one of several slots, each
 * with its own position and atlas region. getSlot chooses the slot. getSprite and getSpriteLight
 * then build the object sprite and its highlight for that slot, and getSprite also attaches an
 * invisible touch rectangle registered with the room scene. A tap on that rectangle, or
 * takeRoomItem, counts the find, removes the item from the find list, shows a drop and runs a
 * light or removal animation. Most methods index slots by currentSlot, so a slot must be chosen
 * before any sprite work.
 */
package com.elravo.mmandroid.components.roomui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.components.clickcount.RoomClickCountManager;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SlotData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.managers.ClickManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.particles.ParticleManager;
import com.elravo.mmandroid.utils.Kadabrer;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.modifier.IModifier;

public class RoomItem {

    protected static long downClick = -1000;
	private static final float SCALE_LIGHT = 3f;

	public String name = null;
    public String baseClipName = null;
    public ArrayList<SlotData> slots = new ArrayList<SlotData>();

    /**
     * Index into slots of the slot in use; -1 means none chosen yet, and getSprite and
     * getSpriteLight return null in that state.
     */
    public int currentSlot = -1;

    public Rectangle siluetBoundInAtlas = null;
    public ITexture atlasLight = null;

    /**
     * Invisible hit rectangle attached to the current slot sprite; set by getSprite and nulled
     * when the sprite is removed.
     */
    public Rectangle touchAreaRect = null;

    /**
     * Smallest side, in pixels, of the touch rectangle, so small objects stay easy to tap.
     */
    private final int minSize = 90;
    private ClickManager clickManager = new ClickManager();
	/**
	 * True while a lightSpaiteToTime fade runs; it stops the touch rectangle's hit test from
	 * hiding the highlight meanwhile.
	 */
	private boolean illuminatedByCompass;

    public RoomItem(Rectangle silueBoundInAtlas, ITexture atlasLight, String clipName, String name) {
        this.baseClipName = clipName;
        this.name = name;
        this.siluetBoundInAtlas = silueBoundInAtlas;
        this.atlasLight = atlasLight;
    }

    public void addNewSlot( int id, PointF position, Rectangle objectBoundInAtlas, ITexture objectAtlasInRoom ){
        slots.add( new SlotData( id, position, objectBoundInAtlas, objectAtlasInRoom ) );
    }


    /**
     * Stores the chosen slot in currentSlot. The first call picks at random; later calls keep the
     * slot unless notCurrent is true, when it moves by a random step of 1..n-1 wrapped modulo n,
     * so with more than one slot it always changes. The tutorial table holds 1-based slot numbers,
     * hence the minus one.
     */
    public SlotData getSlot( Boolean notCurrent ) {

        int slotNumber = slots.size();

        //на третьем шаге туториала слот предмета задан заранее
        if ( TutorialManager.getInstance().inTutorial() && TutorialManager.getInstance().getStepNumber() == 3 && TutorialManager.LIVINGROOM_ITEM_SLOTS.get( baseClipName ) != null) {
            currentSlot = TutorialManager.LIVINGROOM_ITEM_SLOTS.get( baseClipName ) - 1;

        }else if( currentSlot < 0 )
            currentSlot = (int) (Math.random() * slotNumber);
        else if( notCurrent ) {

            // Example: 4 slots, current 2, step 3 gives 5, wrapped to 1. With one slot the step is
            // always 1 and wraps back to 0.
            currentSlot += (int) (Math.random() * (slotNumber - 1) + 1);

            if( currentSlot >= slotNumber )
                currentSlot -= slotNumber;
        }

        return slots.get( currentSlot );
    }

    public org.anddev.andengine.entity.sprite.Sprite getSprite( Entity container ) {
        if( currentSlot == -1 )
            return null;

        SlotData slot = slots.get( currentSlot );

        // The region is inset by one pixel on every side of the atlas bounds, so it is two pixels
        // smaller than the bounds in each direction.
        TextureRegion spriteTextureRegion = new TextureRegion(slot.atlasInRoom, (int) (slot.objectBoundInAtlas.getX() + 1), (int) (slot.objectBoundInAtlas.getY() + 1), (int) (slot.objectBoundInAtlas.getWidth() -2), (int) (slot.objectBoundInAtlas.getHeight() -2));
        slot.sprite = new Sprite( slot.position.x, slot.position.y, spriteTextureRegion );
        slot.sprite.setBlendFunction( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
                
        // The hit rectangle becomes a child of the new sprite, so it follows the sprite's position
        // and transforms.
        createTouchArea(slot, container);
        
        return slot.sprite;

    }
    
    public org.anddev.andengine.entity.sprite.Sprite getSpriteLight( Entity container ) {
        if( currentSlot == -1 ) return null;

        SlotData slot = slots.get( currentSlot );

        // The highlight always uses the top-left 256x256 of the light atlas, stretched to the
        // object's bounds.
        TextureRegion spriteTextureRegion = new TextureRegion(atlasLight, 0, 0, 256, 256);
        slot.spriteLight = new Sprite( slot.position.x, slot.position.y, (int) slot.objectBoundInAtlas.getWidth(), (int)slot.objectBoundInAtlas.getHeight(), spriteTextureRegion );
        // Starts at scale 0, hidden until lightSprite or a fade gives it a larger scale.
        slot.spriteLight.setScale(0);
        slot.spriteLight.setBlendFunction( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
        
        return slot.spriteLight;
    }

    /**
     * Touches are unregistered at once; with fullRemove, the detach and the nulling of the sprite
     * and rectangle run later on the engine update thread.
     */
    public void releaseCurrentSprite(boolean fullRemove) {
        GameObjectManager.get().getRoomScene().unregisterTouchArea( touchAreaRect );

        if(fullRemove) {
        	((MapActivity)LiquidStorage.getCurrentActivity()).runOnUpdateThread( new Runnable(){
        		public void run() {  
		            slots.get( currentSlot ).sprite.detachChild( touchAreaRect );
		            slots.get( currentSlot ).sprite = null;
		            touchAreaRect = null;
        		}
		    });
        }
    }

    private void createTouchArea(final SlotData slot, Entity container) {
        {

            // The rectangle takes the sprite's size but at least minSize per side; for example a
            // 60x120 sprite gets a 90x120 rectangle.
            float mWidth = slots.get( currentSlot ).sprite.getWidth();
            if( mWidth < minSize )  mWidth = minSize;

            float mHeight = slots.get( currentSlot ).sprite.getHeight();
            if( mHeight < minSize ) mHeight = minSize;

            {
                touchAreaRect = new Rectangle( 0, 0, mWidth, mHeight ){
                    @Override
                    public boolean contains(float pX, float pY) {
                        // A hit test outside the rectangle also removes the highlight while the
                        // pointer is active, unless a compass fade is holding it lit.
                        if( !super.contains( pX, pY ) ) {
							if(!illuminatedByCompass && GameObjectManager.get().getRoomGameObj().roomContainer.isPointerActive())
								delightSprite();
                        	return false;
                        }
                    	return true;
                    }

                    @Override
                    public boolean onAreaTouched( TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

                        // During tutorial steps below 7 every touch is consumed and ignored.
                        if( TutorialManager.getInstance().inTutorial() && TutorialManager.getInstance().getStepNumber() < 7 )
                            return true;

                        switch (pSceneTouchEvent.getAction()) {
                            case TouchEvent.ACTION_DOWN:

                                // Records the down event so later moves can be told apart from a
                                // tap.
                                clickManager.updateCurrentParams(pSceneTouchEvent, false);

                                break;
                            case TouchEvent.ACTION_MOVE:

                                clickManager.checkRealyMove(pSceneTouchEvent);

                                // Dragging over an item that is still on the find list shows its
                                // highlight.
                                if( isClickabelSprite() ) {
                                    lightSprite();
                                }

                                break;
                            case TouchEvent.ACTION_UP:
                            case TouchEvent.ACTION_CANCEL:
                                // Only a release without real movement counts as a tap; it returns
                                // true even when the item is not on the list, consuming the tap.
                                if( !clickManager.isMoving ){

                                    if( isClickabelSprite() ) {
                                        RoomClickCountManager.countRightClick();
                                        GameObjectManager.get().getRoomScene().unregisterTouchArea(touchAreaRect);
                                        // In signs mode the found item stays in place with a
                                        // pulsing effect; otherwise it spins away.
                                        if (RoomContainer.isSignsMode) {
                                        	animatedLightSprite();
                                        } else {
                                        	animatedDeleteSprite();
                                        }

                                        RoomContainer.addFindindItem();
                                        RoomContainer.isFinishRoom();
                                        Log.v("RoomItem", "FIND/TOTAL = " + RoomContainer.findingItem + "/" + RoomContainer.totalItem );
                                    }
                                    return true;
                                }
                                break;
                        }
                        // Down and move events, and releases after movement, return false.
                        return false;
                    }
                };
                // Centres the rectangle on the sprite in sprite-local coordinates; for the 60x120
                // example the offset is (-15, 0).
                touchAreaRect.setPosition( ( slots.get( currentSlot ).sprite.getWidth() - touchAreaRect.getWidth() ) * 0.5f, ( slots.get( currentSlot ).sprite.getHeight() - touchAreaRect.getHeight() ) * 0.5f );
                // Alpha 0 keeps the rectangle invisible while it still receives touches.
                touchAreaRect.setAlpha(0);
                slots.get( currentSlot ).sprite.attachChild( touchAreaRect );

            }

            GameObjectManager.get().getRoomScene().registerTouchArea( touchAreaRect );
        }

    }

    public void animatedLightSprite(){
        org.anddev.andengine.entity.sprite.Sprite mSprite = slots.get( currentSlot ).sprite;
        org.anddev.andengine.entity.sprite.Sprite mSpriteLight = slots.get( currentSlot ).spriteLight;
        // Centre of the sprite in its parent's coordinates, used as the drop position.
        float x = (mSprite.getX() + mSprite.getWidth()*0.5f);
        float y = (mSprite.getY() + mSprite.getHeight()*0.5f);

        PointF pos = new PointF(x,y);
        x = pos.x;
        y = pos.y;
        // The mirror flags flip the point across the map bounds. mirrorModeY flips both axes, so
        // with both flags set x is flipped twice and ends at its starting value.
        if (RoomContainer.mirrorModeX) {
        	x = RoomContainer.boundMap.getWidth() - x;
        }
        if (RoomContainer.mirrorModeY) {
        	x = RoomContainer.boundMap.getWidth() - x;
        	y = RoomContainer.boundMap.getHeight() - y;
        }
        GameObjectManager.get().getRoomGameObj().roomItemFindList.deleteItem( this );
        GameObjectManager.get().getRoomGameObj().showDrop( BonusManager.getDrop(), (int) x, (int) y );

        float dur = 0.2f;
        // Pulses three times, each round scaling to 1.17 and back over 0.2 s per half while the
        // colour shifts, 1.2 s in all.
        LoopEntityModifier loopRemove = new LoopEntityModifier(
                new SequenceEntityModifier(
                        new ParallelEntityModifier(	new ScaleModifier( dur, 1f, 1.17f ), new AlphaModifier(dur, 1f, 1f), new ColorModifier(dur, 0.1872f, 0.0858f, 0.5616f, 0.3081f, 0.8931f, 0.6084f) ),
                        new ParallelEntityModifier(	new ScaleModifier( dur, 1.17f, 1f ), new AlphaModifier(dur, 1f, 1f), new ColorModifier(dur, 0.0858f, 0.1872f, 0.3081f, 0.5616f, 0.6084f, 0.8931f) )
                ),3
        );
        mSprite.registerEntityModifier(loopRemove);
        // Marks the slot as taken; here the sprite stays in the scene with its highlight hidden.
        slots.get( currentSlot ).isTake = true;
        mSprite.setAlpha(1f);
        mSprite.setColor(0.0858f, 0.5616f, 0.8931f);
        mSpriteLight.setScale(0);
		SoundManager.playFX( "Music_The_subject_is_found", -1 );
    }
    
    public void lightSprite(){
    	if (GameObjectManager.get().getRoomGameObj().roomContainer.isPointerActive()) {
    		slots.get( currentSlot ).spriteLight.setScale( SCALE_LIGHT );
    	}
    }

    private void delightSprite() {
    	slots.get( currentSlot ).spriteLight.setScale( 0f );
    }

    public void lightSpaiteToTime(float time){
        lightSpaiteToTime(time, false);
    }
    
    /**
     * Fades the highlight from alpha 1 to 0 over time seconds at triple scale, and does nothing if
     * the current slot has no highlight sprite. In night mode the sprite and highlight move into
     * the special_mode layer while it runs and back to objects_is_room and lighted_objects when it
     * ends; those moves run on the update thread.
     */
    public void lightSpaiteToTime(float time, boolean isNightMode){
        final org.anddev.andengine.entity.sprite.Sprite spriteLight = slots.get( currentSlot ).spriteLight;
        if(spriteLight != null) {
        	final boolean nightMode = isNightMode;
            AlphaModifier lightModeif = new AlphaModifier(time, 1, 0, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                    if(nightMode) {
                        LiquidStorage.getActivity().runOnUpdateThread( new Runnable(){
                            public void run() {
                                try {
									spriteLight.detachSelf();
                                	SlotData slot = slots.get( currentSlot );
									if( slot != null && slot.sprite != null ) {
                                		slot.sprite.detachSelf();
                                		GameObjectManager.get().getRoomGameObj().roomContainer.special_mode.attachChild( slots.get(currentSlot).sprite );
                                	}
                                    GameObjectManager.get().getRoomGameObj().roomContainer.special_mode.attachChild( spriteLight );
                                } catch (Exception ex) {
                                    ex.printStackTrace();    
                                }
                            }
                        });  
                    }
					illuminatedByCompass=true;
                    spriteLight.setScale(3f);
                }

                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					// Restores the hidden state, scale 0 and full alpha, ready for the next
					// highlight.
					illuminatedByCompass=false;
                    spriteLight.setScale(0);
                    spriteLight.setAlpha(1f);
                	if(nightMode) {
                        LiquidStorage.getActivity().runOnUpdateThread( new Runnable(){
                            public void run() {
                                try {
									spriteLight.detachSelf();
                                	SlotData slot = slots.get( currentSlot );
									if( slot != null && slot.sprite != null ) {
                                		slot.sprite.detachSelf();
                                		GameObjectManager.get().getRoomGameObj().roomContainer.objects_is_room.attachChild( slots.get(currentSlot).sprite );
                                	}
                                    GameObjectManager.get().getRoomGameObj().roomContainer.lighted_objects.attachChild( spriteLight );
                                } catch (Exception ex) {
                                    ex.printStackTrace();    
                                }
                            }
                        });  
                    }
                }
            });
            spriteLight.registerEntityModifier(lightModeif   );
        }
    }

    public void animatedDeleteSprite(){

        // Scene-space bounds of the touch rectangle. mirrorModeX shifts them left by one width,
        // and mirrorModeY shifts them left by one width and up by one height. Example:
        // (100,200)-(190,290) in mirror X becomes (10,200)-(100,290), centre (55,245).
        Rect pos = getTouchPosition();

        if (RoomContainer.mirrorModeX) {
        	pos.set(pos.left - pos.width(),
        			pos.top,
        			pos.right - pos.width(),
        			pos.bottom);
        }
        if (RoomContainer.mirrorModeY) {
        	pos.set(pos.left - pos.width(),
        			pos.top - pos.height(),
        			pos.right - pos.width(),
        			pos.bottom - pos.height());
        }
        ParticleManager.get().createBlastEffect( pos.centerX(), pos.centerY() );

        GameObjectManager.get().getRoomGameObj().roomItemFindList.deleteItem( this );

        final org.anddev.andengine.entity.sprite.Sprite sprite = slots.get( currentSlot ).sprite;
        final org.anddev.andengine.entity.sprite.Sprite spriteLight = slots.get( currentSlot ).spriteLight;
        GameObjectManager.get().getRoomGameObj().showDrop( BonusManager.getDrop(), pos.centerX(), pos.centerY() );
        final float ms = 0.6f;

        sprite.setColor(50.0f, 50.0f, 50.0f);

        // Over 0.6 s the sprite shrinks to 0.1, turns 270 degrees and fades out. The sound starts
        // with it, and the sprite, highlight and rectangle are detached on the update thread when
        // it ends.
        final ParallelEntityModifier removeModif = new ParallelEntityModifier(
                new ScaleModifier(ms, 1f, 0.1f),
                new RotationModifier(ms, 0, 270),
                new AlphaModifier(ms, 1, 0, new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				        LiquidStorage.getActivity().runOnUpdateThread( new Runnable(){
				            public void run() {
				            		SoundManager.playFX( "Music_The_subject_is_found" );
				            }
				        });
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				        LiquidStorage.getActivity().runOnUpdateThread( new Runnable(){
				            public void run() {
					            slots.get( currentSlot ).sprite.detachChild( touchAreaRect );
					            slots.get( currentSlot ).sprite = null;
					            touchAreaRect = null;
					            sprite.detachSelf();
					            spriteLight.detachSelf();
				            }
				        });                
					}
				}));

        sprite.registerEntityModifier( removeModif );
    }

    /**
     * Same counting and removal as a tap, without the signs-mode choice or the finish check.
     */
    public void takeRoomItem() {
        RoomClickCountManager.countRightClick();
        GameObjectManager.get().getRoomScene().unregisterTouchArea(touchAreaRect);

        animatedDeleteSprite();

        RoomContainer.addFindindItem();
    }

	/**
	 * An item is clickable only while the find list still asks for it.
	 */
	private boolean isClickabelSprite() {
		return GameObjectManager.get().getRoomGameObj().roomItemFindList.isRoomItemInListToFind( this );
	}

    public String getKadabraName() {
    	return Kadabrer.shuffleString( name );
    }

    /**
     * Converts the rectangle's local origin to scene coordinates, truncated to ints. It needs a
     * touch rectangle, so getSprite must have run and the sprite must not yet be removed.
     */
    public Rect getTouchPosition() {
    	float[] global = touchAreaRect.convertLocalToSceneCoordinates( 0,0 );
    	int x = (int)global[0];
    	int y = (int)global[1];
        return new Rect( x, y, (int)(x + touchAreaRect.getWidth()), (int)(y + touchAreaRect.getHeight()) );
    }
}
