package com.elravo.mmandroid.andengine.extension;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;

/**
 * Scene that starts with the given number of empty layers, so children can be attached at the
 * indexes after them.
 */
public class CustomScene extends Scene {

	public CustomScene(final int pLayerCount) {
		super();
		for (int i = 0; i < pLayerCount; i++) {
			attachChild(new Entity());
		}
	}
}
