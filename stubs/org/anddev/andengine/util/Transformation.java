// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util;

/**
 * A 2D affine transformation: x' = a * x + c * y + tx, y' = b * x + d * y + ty.
 * The post* methods apply the given step after the ones already held.
 */
public class Transformation {

	private float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;

	public Transformation setToIdentity() {
		this.a = 1; this.b = 0; this.c = 0; this.d = 1; this.tx = 0; this.ty = 0;
		return this;
	}

	public Transformation setTo(final Transformation pOther) {
		this.a = pOther.a; this.b = pOther.b; this.c = pOther.c; this.d = pOther.d; this.tx = pOther.tx; this.ty = pOther.ty;
		return this;
	}

	public Transformation postTranslate(final float pX, final float pY) {
		this.tx += pX;
		this.ty += pY;
		return this;
	}

	public Transformation postScale(final float pScaleX, final float pScaleY) {
		this.a *= pScaleX; this.c *= pScaleX; this.tx *= pScaleX;
		this.b *= pScaleY; this.d *= pScaleY; this.ty *= pScaleY;
		return this;
	}

	public Transformation postRotate(final float pDegrees) {
		final float rad = MathUtils.degToRad(pDegrees);
		final float cos = (float) Math.cos(rad);
		final float sin = (float) Math.sin(rad);
		return this.postConcat(cos, sin, -sin, cos, 0, 0);
	}

	public Transformation postConcat(final Transformation pOther) {
		return this.postConcat(pOther.a, pOther.b, pOther.c, pOther.d, pOther.tx, pOther.ty);
	}

	private Transformation postConcat(final float pA, final float pB, final float pC, final float pD, final float pTX, final float pTY) {
		final float na = pA * this.a + pC * this.b;
		final float nb = pB * this.a + pD * this.b;
		final float nc = pA * this.c + pC * this.d;
		final float nd = pB * this.c + pD * this.d;
		final float ntx = pA * this.tx + pC * this.ty + pTX;
		final float nty = pB * this.tx + pD * this.ty + pTY;
		this.a = na; this.b = nb; this.c = nc; this.d = nd; this.tx = ntx; this.ty = nty;
		return this;
	}

	/**
	 * A zero determinant resets this stub to the identity. AndEngine's Transformation divides by
	 * the determinant without that check.
	 */
	public Transformation invert() {
		final float det = this.a * this.d - this.b * this.c;
		if(det == 0) {
			return this.setToIdentity();
		}
		final float na = this.d / det;
		final float nb = -this.b / det;
		final float nc = -this.c / det;
		final float nd = this.a / det;
		final float ntx = -(na * this.tx + nc * this.ty);
		final float nty = -(nb * this.tx + nd * this.ty);
		this.a = na; this.b = nb; this.c = nc; this.d = nd; this.tx = ntx; this.ty = nty;
		return this;
	}

	/** Transforms the x,y pairs of pVertices in place. */
	public void transform(final float[] pVertices) {
		for(int i = 0; i + 1 < pVertices.length; i += 2) {
			final float x = pVertices[i];
			final float y = pVertices[i + 1];
			pVertices[i] = this.a * x + this.c * y + this.tx;
			pVertices[i + 1] = this.b * x + this.d * y + this.ty;
		}
	}
}
