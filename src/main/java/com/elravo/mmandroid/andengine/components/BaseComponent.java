/*
 * Base for HUD widgets built from one texture-pack region library. The constructor stores the
 * library and immediately runs the subclass's onInit to build the children. Touch areas collected
 * during that build are registered with the HUD when the component is attached, and removed again
 * on detach. Subclasses supply their size through getWidth and getHeight.
 */
package com.elravo.mmandroid.andengine.components;

import java.util.ArrayList;

import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public abstract class BaseComponent extends Entity {
    protected TexturePackTextureRegionLibrary regionLibrary;
    protected ArrayList<Scene.ITouchArea> listTouch = new ArrayList<Scene.ITouchArea>();
    private HUD registeredHud;

    public BaseComponent(TexturePackTextureRegionLibrary regionLibrary) {
        this.regionLibrary = regionLibrary;
        // onInit runs inside this constructor, before any subclass field initializers execute, so
        // a subclass field with an explicit initializer is reassigned after onInit returns.
        onInit();
    }


    protected void addTouchableObject(Scene.ITouchArea object) {
        listTouch.add(object);
    }

    @Override
    public void onAttached() {
        super.onAttached();

        // Touch areas are registered only when the direct parent is a HUD. Areas added after
        // attachment are registered only on the next attach.
        if (getParent() instanceof HUD) {
            // auto-register objects for touch events
            HUD hud = (HUD) getParent();

            for (Scene.ITouchArea touchArea : listTouch) {
                hud.registerTouchArea(touchArea);
            }
            // Kept so onDetached unregisters from this same HUD, whatever getParent returns at
            // that point.
            registeredHud = hud;
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();

        if (registeredHud != null) {
            for (Scene.ITouchArea touchArea : listTouch) {
                registeredHud.unregisterTouchArea(touchArea);
            }
            registeredHud = null;
        }
    }

    protected abstract void onInit();

    public abstract float getWidth();
    public abstract float getHeight();
    
    protected TextureRegion getRegion(int region) {
        return getRegion(region, false, false);
    }
    
    protected TextureRegion getRegion(int region, boolean addBorderWidth, boolean adddBorderHeight) {
        return regionLibrary.get(region);
    }

}
