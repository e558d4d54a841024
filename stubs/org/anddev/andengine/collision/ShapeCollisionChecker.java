// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.collision;

public class ShapeCollisionChecker {

	/**
	 * Whether (pX, pY) lies inside the polygon whose x,y pairs are the first pVertexCount floats of
	 * pVertices (even-odd rule).
	 */
	public static boolean checkContains(final float[] pVertices, final int pVertexCount, final float pX, final float pY) {
		boolean inside = false;
		final int pointCount = pVertexCount / 2;
		for(int i = 0, j = pointCount - 1; i < pointCount; j = i++) {
			final float xi = pVertices[2 * i];
			final float yi = pVertices[2 * i + 1];
			final float xj = pVertices[2 * j];
			final float yj = pVertices[2 * j + 1];
			if((yi > pY) != (yj > pY) && pX < (xj - xi) * (pY - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
