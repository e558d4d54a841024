// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierMatcher;
import org.anddev.andengine.util.Transformation;

/**
 * A node of the scene tree: position, rotation and scale (each around its own centre), colour,
 * visibility, z-index, children, entity modifiers and update handlers.
 */
public class Entity implements IEntity {

	protected float mX;
	protected float mY;
	private final float mInitialX;
	private final float mInitialY;

	protected float mRotation = 0;
	protected float mRotationCenterX = 0;
	protected float mRotationCenterY = 0;

	protected float mScaleX = 1;
	protected float mScaleY = 1;
	protected float mScaleCenterX = 0;
	protected float mScaleCenterY = 0;

	protected float mRed = 1;
	protected float mGreen = 1;
	protected float mBlue = 1;
	protected float mAlpha = 1;

	protected boolean mVisible = true;
	protected boolean mIgnoreUpdate = false;
	protected int mZIndex = 0;

	protected IEntity mParent;
	protected final CopyOnWriteArrayList<IEntity> mChildren = new CopyOnWriteArrayList<IEntity>();
	private final CopyOnWriteArrayList<IEntityModifier> mEntityModifiers = new CopyOnWriteArrayList<IEntityModifier>();
	private final CopyOnWriteArrayList<IUpdateHandler> mUpdateHandlers = new CopyOnWriteArrayList<IUpdateHandler>();

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		this.mInitialX = pX;
		this.mInitialY = pY;
		this.mX = pX;
		this.mY = pY;
	}

	// Position, rotation, scale, colour

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	public boolean isIgnoreUpdate() {
		return this.mIgnoreUpdate;
	}

	public void setIgnoreUpdate(final boolean pIgnoreUpdate) {
		this.mIgnoreUpdate = pIgnoreUpdate;
	}

	@Override
	public int getZIndex() {
		return this.mZIndex;
	}

	@Override
	public void setZIndex(final int pZIndex) {
		this.mZIndex = pZIndex;
	}

	@Override
	public float getRotation() {
		return this.mRotation;
	}

	@Override
	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	@Override
	public float getRotationCenterX() {
		return this.mRotationCenterX;
	}

	@Override
	public float getRotationCenterY() {
		return this.mRotationCenterY;
	}

	@Override
	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY) {
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	@Override
	public float getScaleX() {
		return this.mScaleX;
	}

	@Override
	public float getScaleY() {
		return this.mScaleY;
	}

	@Override
	public void setScale(final float pScale) {
		this.mScaleX = pScale;
		this.mScaleY = pScale;
	}

	@Override
	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	@Override
	public void setScaleX(final float pScaleX) {
		this.mScaleX = pScaleX;
	}

	@Override
	public void setScaleY(final float pScaleY) {
		this.mScaleY = pScaleY;
	}

	@Override
	public float getScaleCenterX() {
		return this.mScaleCenterX;
	}

	@Override
	public float getScaleCenterY() {
		return this.mScaleCenterY;
	}

	@Override
	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		this.mScaleCenterX = pScaleCenterX;
		this.mScaleCenterY = pScaleCenterY;
	}

	@Override
	public float getRed() {
		return this.mRed;
	}

	@Override
	public float getGreen() {
		return this.mGreen;
	}

	@Override
	public float getBlue() {
		return this.mBlue;
	}

	@Override
	public float getAlpha() {
		return this.mAlpha;
	}

	@Override
	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	@Override
	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}

	@Override
	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.setColor(pRed, pGreen, pBlue);
		this.mAlpha = pAlpha;
	}

	// Tree

	@Override
	public boolean hasParent() {
		return this.mParent != null;
	}

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pEntity) {
		this.mParent = pEntity;
	}

	@Override
	public int getChildCount() {
		return this.mChildren.size();
	}

	@Override
	public IEntity getChild(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	@Override
	public void attachChild(final IEntity pEntity) throws IllegalStateException {
		this.attachChild(pEntity, this.mChildren.size());
	}

	@Override
	public boolean attachChild(final IEntity pEntity, final int pIndex) throws IllegalStateException {
		if(pEntity.hasParent()) {
			throw new IllegalStateException("pEntity already has a parent!");
		}
		this.mChildren.add(pIndex, pEntity);
		pEntity.setParent(this);
		pEntity.onAttached();
		return true;
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		if(!this.mChildren.remove(pEntity)) {
			return false;
		}
		pEntity.setParent(null);
		pEntity.onDetached();
		return true;
	}

	@Override
	public boolean detachSelf() {
		final IEntity parent = this.mParent;
		return parent != null && parent.detachChild(this);
	}

	@Override
	public void detachChildren() {
		final ArrayList<IEntity> children = new ArrayList<IEntity>(this.mChildren);
		this.mChildren.clear();
		for(final IEntity child : children) {
			child.setParent(null);
			child.onDetached();
		}
	}

	@Override
	public void sortChildren() {
		Collections.sort(this.mChildren, new Comparator<IEntity>() {
			@Override
			public int compare(final IEntity pEntityA, final IEntity pEntityB) {
				return Integer.compare(pEntityA.getZIndex(), pEntityB.getZIndex());
			}
		});
	}

	@Override
	public void onAttached() {
	}

	@Override
	public void onDetached() {
	}

	// Modifiers and update handlers

	@Override
	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		this.mEntityModifiers.add(pEntityModifier);
	}

	@Override
	public boolean unregisterEntityModifier(final IEntityModifier pEntityModifier) {
		return this.mEntityModifiers.remove(pEntityModifier);
	}

	@Override
	public boolean unregisterEntityModifiers(final IEntityModifierMatcher pEntityModifierMatcher) {
		boolean removed = false;
		for(final IEntityModifier modifier : this.mEntityModifiers) {
			if(pEntityModifierMatcher.matches(modifier)) {
				removed |= this.mEntityModifiers.remove(modifier);
			}
		}
		return removed;
	}

	@Override
	public void clearEntityModifiers() {
		this.mEntityModifiers.clear();
	}

	@Override
	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	@Override
	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		return this.mUpdateHandlers.remove(pUpdateHandler);
	}

	@Override
	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if(!this.mIgnoreUpdate) {
			this.onManagedUpdate(pSecondsElapsed);
		}
	}

	protected void onManagedUpdate(final float pSecondsElapsed) {
		for(final IEntityModifier modifier : this.mEntityModifiers) {
			modifier.onUpdate(pSecondsElapsed, this);
			if(modifier.isFinished() && modifier.isRemoveWhenFinished()) {
				this.mEntityModifiers.remove(modifier);
			}
		}
		for(final IUpdateHandler updateHandler : this.mUpdateHandlers) {
			updateHandler.onUpdate(pSecondsElapsed);
		}
		for(final IEntity child : this.mChildren) {
			child.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		this.mVisible = true;
		this.mIgnoreUpdate = false;
		this.mX = this.mInitialX;
		this.mY = this.mInitialY;
		this.mRotation = 0;
		this.mScaleX = 1;
		this.mScaleY = 1;
		this.mRed = 1;
		this.mGreen = 1;
		this.mBlue = 1;
		this.mAlpha = 1;
		for(final IEntityModifier modifier : this.mEntityModifiers) {
			modifier.reset();
		}
		for(final IUpdateHandler updateHandler : this.mUpdateHandlers) {
			updateHandler.reset();
		}
		for(final IEntity child : this.mChildren) {
			child.reset();
		}
	}

	// Coordinates

	public Transformation getLocalToParentTransformation() {
		// A new Transformation is built on every call, so the caller owns the result and may
		// change it freely. AndEngine's Entity instead keeps one transformation per entity,
		// recomputes it only when it is marked dirty, and returns that same shared object.
		final Transformation transformation = new Transformation();
		if(this.mScaleX != 1 || this.mScaleY != 1) {
			transformation.postTranslate(-this.mScaleCenterX, -this.mScaleCenterY);
			transformation.postScale(this.mScaleX, this.mScaleY);
			transformation.postTranslate(this.mScaleCenterX, this.mScaleCenterY);
		}
		if(this.mRotation != 0) {
			transformation.postTranslate(-this.mRotationCenterX, -this.mRotationCenterY);
			transformation.postRotate(this.mRotation);
			transformation.postTranslate(this.mRotationCenterX, this.mRotationCenterY);
		}
		transformation.postTranslate(this.mX, this.mY);
		return transformation;
	}

	@Override
	public Transformation getLocalToSceneTransformation() {
		final Transformation transformation = this.getLocalToParentTransformation();
		if(this.mParent != null) {
			transformation.postConcat(this.mParent.getLocalToSceneTransformation());
		}
		return transformation;
	}

	@Override
	public Transformation getSceneToLocalTransformation() {
		return this.getLocalToSceneTransformation().invert();
	}

	@Override
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		// A fresh two-element array is returned on each call, so results from earlier calls stay
		// valid. AndEngine writes the result into one shared temporary array and returns that, so
		// its result is overwritten by the next conversion.
		final float[] coordinates = new float[] { pX, pY };
		this.getLocalToSceneTransformation().transform(coordinates);
		return coordinates;
	}

	@Override
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] coordinates = new float[] { pX, pY };
		this.getSceneToLocalTransformation().transform(coordinates);
		return coordinates;
	}

	// Drawing (the stand-in draws with a GL10 that does nothing)

	@Override
	public void onDraw(final GL10 pGL, final Camera pCamera) {
		if(this.mVisible) {
			this.onManagedDraw(pGL, pCamera);
		}
	}

	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		pGL.glPushMatrix();
		this.onApplyTransformations(pGL);
		this.doDraw(pGL, pCamera);
		for(final IEntity child : this.mChildren) {
			child.onDraw(pGL, pCamera);
		}
		pGL.glPopMatrix();
	}

	protected void onApplyTransformations(final GL10 pGL) {
		pGL.glTranslatef(this.mX, this.mY, 0);
		if(this.mRotation != 0) {
			pGL.glTranslatef(this.mRotationCenterX, this.mRotationCenterY, 0);
			pGL.glRotatef(this.mRotation, 0, 0, 1);
			pGL.glTranslatef(-this.mRotationCenterX, -this.mRotationCenterY, 0);
		}
		this.applyScale(pGL);
	}

	protected void applyScale(final GL10 pGL) {
		if(this.mScaleX != 1 || this.mScaleY != 1) {
			pGL.glTranslatef(this.mScaleCenterX, this.mScaleCenterY, 0);
			pGL.glScalef(this.mScaleX, this.mScaleY, 1);
			pGL.glTranslatef(-this.mScaleCenterX, -this.mScaleCenterY, 0);
		}
	}

	protected void doDraw(final GL10 pGL, final Camera pCamera) {
	}
}
