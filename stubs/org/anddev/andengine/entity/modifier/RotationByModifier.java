// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseSingleValueChangeModifier;

public class RotationByModifier extends BaseSingleValueChangeModifier<IEntity> implements IEntityModifier {

	public RotationByModifier(final float pDuration, final float pRotation) {
		super(pDuration, pRotation, null);
	}

	@Override
	protected void onChangeValue(final IEntity pEntity, final float pRotationChange) {
		pEntity.setRotation(pEntity.getRotation() + pRotationChange);
	}
}
