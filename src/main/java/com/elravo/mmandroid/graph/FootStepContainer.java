/*
 * Leaves a trail of footprints behind a walker, using a fixed ring of four rectangles, left and
 * right in turn, each holding one footprint sprite. A walker MOVE event stores the walker's visual
 * and heading, and registers once for the second timer. Each timer event takes the oldest
 * rectangle, puts it at the walker's clip center turned to the heading, and shows the print. After
 * a 2-unit delay the print fades out over 1 unit. The rectangle goes straight back to the tail, so
 * four timer events pass before it is reused.
 */
package com.elravo.mmandroid.graph;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class FootStepContainer implements WalkerVisualComponent.EventHandler, IGameEvent 
{
	private Queue<Rectangle>    footSteps = new LinkedList<Rectangle>();
	WalkerVisualComponent v;
	boolean flag = false;
	float angleGrad;
	
	public FootStepContainer(TextureRegion footStep, boolean forMonster) {
		this(footStep, forMonster, GameObjectManager.get().getMapObject());
	}
	
	public FootStepContainer(TextureRegion footStep, boolean forMonster, MapGameObject gameObject) 
	{
		// Right prints use a vertically flipped copy of the region, so the left sprites keep the
		// unflipped one.
		TextureRegion footStepRightFlipped = footStep.deepCopy();
		footStepRightFlipped.setFlippedVertical(true);
		
		Sprite leftF = new Sprite(0, 0, footStep);
		// Each box is three prints tall with alpha 0; left prints sit at its top, right prints two
		// heights down, so a box rotated about its center puts the prints on either side of the
		// path.
		Rectangle left = new Rectangle(0, 0, leftF.getWidth(), leftF.getHeight() * 3);
		left.attachChild(leftF);
		left.setAlpha(0);
		
		Sprite leftF1 = new Sprite(0, 0, footStep);
		Rectangle left1 = new Rectangle(0, 0, leftF.getWidth(), leftF.getHeight() * 3);
		left1.attachChild(leftF1);
		left1.setAlpha(0);
		
		Sprite leftF2 = new Sprite(0, 0, footStep);
		Rectangle left2 = new Rectangle(0, 0, leftF.getWidth(), leftF.getHeight() * 3);
		left2.attachChild(leftF2);
		left2.setAlpha(0);
		
		
		
		Sprite rightF = new Sprite(0, 0, footStepRightFlipped);
		rightF.setPosition(0, 2 * rightF.getHeight());
		Rectangle right = new Rectangle(0, 0, leftF.getWidth(), leftF.getHeight() * 3);
		right.attachChild(rightF);
		right.setAlpha(0);
		
		Sprite rightF1 = new Sprite(0, 0, footStepRightFlipped);
		rightF1.setPosition(0, 2 * rightF1.getHeight());
		Rectangle right1 = new Rectangle(0, 0, leftF.getWidth(), leftF.getHeight() * 3);
		right1.attachChild(rightF1);
		right1.setAlpha(0);
		
		Sprite rightF2 = new Sprite(0, 0, footStepRightFlipped);
		rightF2.setPosition(0, 2 * rightF2.getHeight());
		Rectangle right2 = new Rectangle(0, 0, leftF.getWidth(), leftF.getHeight() * 3);
		right2.attachChild(rightF2);
		right2.setAlpha(0);
		
		
		// Queue order alternates left, right, left, right, and onGameEvent cycles through it in
		// that order.
		footSteps.add(left);
		footSteps.add(right);
		
		footSteps.add(left1);
		footSteps.add(right1);
		
		leftF.setAlpha(0);
		rightF.setAlpha(0);
		leftF1.setAlpha(0);
		rightF1.setAlpha(0);
		leftF2.setAlpha(0);
		IEntity atContainer;
		if (forMonster)
			atContainer = gameObject.getMapContainer().getLayerFloater();
		else
			atContainer = GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater();
		atContainer.attachChild(left);
		atContainer.attachChild(right);
		
		atContainer.attachChild(left1);
		atContainer.attachChild(right1);
	}
	
	
	public void attach() {
		
	}
	
	public void detach() 
	{
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		// Stopping the modifiers and detaching run on the update thread, so they do not clash with
		// the engine's drawing of these entities.
		LiquidStorage.getActivity().runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				Iterator<Rectangle> iterator = footSteps.iterator();
				try {
					while (iterator.hasNext()) {
							final Rectangle r = iterator.next();	
							r.getChild(0).unregisterEntityModifiers(new IEntityModifier.IEntityModifierMatcher() {
								@Override
								public boolean matches(IModifier<IEntity> pObject) {
									return true;
								}
							});
	
							r.setVisible(false);
	
							r.detachSelf();
							
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	
	public void setVisible(boolean pVisible)
	{
		for (Rectangle r : footSteps)
			r.setVisible(pVisible);
	}
	
	
	public void setWalker(WalkerVisualComponent walker) {
		v = walker;
	}

	
	@Override
	public void onEvent(WalkerVisualComponent.WalkerEvent e) {
		switch (e.eventType) {
		
		case MOVE:
			v= e.visualComponent;
			// Registers once; later MOVE events only refresh the visual and the heading.
			if (!flag) {
				GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
				flag = true;
				
			}
			GraphWalker w = e.graphWalker;
			
			float fromX = v.mClip.getX();
			float toX  = w.to.position.x + v.mOffsetX;
			float fromY = v.mClip.getY();
			float toY = w.to.position.y + v.mOffsetY;
			
			float X = (toX - fromX);
			// Y is flipped so that up on screen is positive.
			float Y = (fromY - toY);
			float eNorm = MathUtils.distance(0, 0, X, Y);
			// If the target equals the current clip position, eNorm is 0 and the previous
			// heading is kept.
			if (eNorm == 0) break;
			X = X / eNorm;
			Y = Y / eNorm;
			
			// After normalizing, the distance is 1, so phi = acos(Y), measured from straight up
			// and made negative for leftward moves. Moving right gives 90 degrees and a rotation
			// of 0.
			float phi = (float) Math.acos((Y / MathUtils.distance(0, 0, X, Y)));
			if (X < 0) phi = -phi;
			angleGrad = MathUtils.radToDeg(phi);
			break;
		}
		
	
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if ((eventType == GameEvents.Events.UPDATE_SECOND_TIMER) && 
				LiquidStorage.getCurrentActivity() != null) {
			
			// The queue always holds four items, because each removed rectangle is added back
			// before this method returns.
			final Rectangle s = footSteps.remove();
			
			((BaseGameActivity)LiquidStorage.getCurrentActivity()).runOnUpdateThread(new Runnable() {
			
				@Override
				public void run() {
					// Position, rotation and opacity are set on the update thread, which is also
					// why setWalker or a MOVE must have set v first.
					s.getChild(0).setAlpha(1);
					s.setPosition(v.mClip.getX()+ v.mClip.getWidth() / 2, 
							v.mClip.getY() + v.mClip.getHeight() / 2);
					s.setRotation(angleGrad - 90);
				}
			});
			
			// The fade modifiers are registered from the event's thread, not the update thread.
			s.getChild(0).registerEntityModifier(new DelayModifier(2, new IEntityModifier.IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					s.getChild(0).registerEntityModifier(new AlphaModifier(1, 1, 0, new IEntityModifier.IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
							
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						}
					}));
				}
			}));
			
			
				footSteps.add(s);
			
		}
		
	}

}
