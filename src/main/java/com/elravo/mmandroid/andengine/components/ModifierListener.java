/*
 * Adapter for entity modifier listeners that ignores start events, so subclasses need to implement
 * only onModifierFinished.
 */
package com.elravo.mmandroid.andengine.components;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.util.modifier.IModifier;

public abstract class ModifierListener implements IEntityModifier.IEntityModifierListener {

    @Override
    public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
        
    }

    @Override
    public abstract void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) ;

}
