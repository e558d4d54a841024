/*
 * Moves one native compass effect along a curved path from a start point to the centre of a
 * touched rectangle, then fires a one-time light callback. The constructor builds an S-shaped
 * curve from three quadratic segments. ParticleManager calls update once per frame with the
 * elapsed seconds, and update pushes each new position to the native effect through the manager.
 * The particle goes from work to wait-destroy to destroyed, and frees its native effect three
 * seconds after arrival.
 */
package com.elravo.mmandroid.particles;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;

public class CompassParticle {

    private static final int STATE_WORK = 0;
    private static final int STATE_WAIT_DESTROY = 1;
    private static final int STATE_DESTROYED = 2;
    /**
     * Seconds, compared with the summed frame deltas that update receives.
     */
    private static final float TIME_TO_DESTROY = 3.0f;

    private int state = STATE_WORK;
    private float currentTimeToDestroy = 0.0f;
    /**
     * Native handle passed back on every manager call, so the native side knows which effect to
     * move, stop or remove.
     */
    private long nativePtrCompass = 0;

    private Path curve = new Path();
    private PathMeasure pathMeasure;

    private float[] positionOnCurve = new float[2];

    private float velosity = 1000;
    final private float velositySlow = 300;

    private float currLenght = 0;
    private float currPointOnCurve = 0;

    private Rect touchRoomItem = null;
    private boolean isRotator = false;

    private IOnLightObject onLightObject = null;

    public interface IOnLightObject {
        void onLight();
    }

    public CompassParticle(float flyX, float flyY, Rect touchRoomItem, long nativePtrCompass, IOnLightObject onLightObject) {
        this.touchRoomItem = touchRoomItem;
        this.onLightObject = onLightObject;

        // Vector from the start point to the rectangle's top-right corner; the bend points are
        // built around a quarter and three quarters of the way along it.
        float[] nearPoint = { touchRoomItem.right - flyX, touchRoomItem.top - flyY };
        float controlPoint1x = nearPoint[0] * 0.25f + flyX;
        float controlPoint1y = nearPoint[1] * 0.25f + flyY;
        float[] point1 = {controlPoint1x, controlPoint1y, -1};
        float[] point1normal = { flyX - point1[0], flyY - point1[1], 0f };
        // With z of 0 and -1, the first two components come out as (-v.y, v.x), a quarter turn of
        // v with the same length. Example: fly (0,0), corner (100,-40) gives point1 (25,-10), v
        // (-25,10), offset (-10,-25), so bendPoint1 is (15,-35).
        float[] point1start = crossProduct(point1normal, point1);
        float[] bendPoint1 = {point1[0] + point1start[0], point1[1] + point1start[1]};

        float controlPoint2x = nearPoint[0] *0.5f + flyX;
        float controlPoint2y = nearPoint[1] *0.5f + flyY;

        float controlPoint3x = nearPoint[0] * 0.75f + flyX;
        float controlPoint3y = nearPoint[1] * 0.75f + flyY;
        float[] point3 = {controlPoint3x, controlPoint3y, -1};
        // This vector points the opposite way to point1normal, so bendPoint2 is pushed to the
        // other side of the line. In the example above, point3 (75,-30) and v (25,-10) give
        // bendPoint2 (85,-5).
        float[] point3normal = { controlPoint2x - point1[0], controlPoint2y - point1[1], 0 };
        float[] point2end = crossProduct(point3normal, point3);
        float[] bendPoint2 = {point3[0] + point2end[0], point3[1] + point2end[1]};


        touchRoomItem.set(touchRoomItem.left, touchRoomItem.top, touchRoomItem.right, touchRoomItem.bottom);
        curve.moveTo(flyX, flyY);
        // Each segment ends midway between its control point and the next one, so the joins have
        // no sharp corner; the last segment ends at the rectangle's centre.
        curve.quadTo(flyX, flyY, (bendPoint1[0]+flyX) * 0.5f, (bendPoint1[1] + flyY) * 0.5f);
        curve.quadTo( bendPoint1[0], bendPoint1[1], (bendPoint2[0]+bendPoint1[0]) * 0.5f, ((bendPoint2[1]+bendPoint1[1]) * 0.5f));
        curve.quadTo(bendPoint2[0], bendPoint2[1], touchRoomItem.centerX(), touchRoomItem.centerY());
        pathMeasure = new PathMeasure(curve, false);
        this.nativePtrCompass = nativePtrCompass;
    }

    private float[] crossProduct(float[] vector0, float[] vector1) {
        float[] result = {vector0[1] * vector1[2] - vector1[1] * vector0[2], vector0[2] * vector1[0] - vector1[2] * vector0[0], vector0[0] * vector1[1] - vector1[0] * vector0[1]};
        return result;
    }

    public boolean update(float deltatime, ParticleManager particle) {
        boolean visible = false;
        if( state == STATE_DESTROYED ){
            // skip
        }else
        if( state == STATE_WORK ) {
            visible = true;

            // Distance grows by speed times seconds: 1000 × 0.016 gives 16 pixels per frame, and
            // 300 × 0.016 gives 4.8 once slowed.
            currLenght += velosity * deltatime;

            currPointOnCurve = currLenght / pathMeasure.getLength();
            // moving of curve
            pathMeasure.getPosTan(pathMeasure.getLength() * currPointOnCurve, positionOnCurve, null);
            particle.setCompasEffectPosition(positionOnCurve[0], positionOnCurve[1], nativePtrCompass);

            if( !isRotator ) {
                // Reached at most once, because isRotator then blocks this branch: the rotator
                // appears at the centre and the listener, if any, is told.
                if (currPointOnCurve >= 1) {
                    particle.createRotatorEffect(touchRoomItem.centerX(), touchRoomItem.centerY());
                    isRotator = true;
                    if( onLightObject != null )
                        onLightObject.onLight();

                }

                // Slows the particle for the last fifth of the path.
                if( currPointOnCurve >= 0.8 )
                    velosity = velositySlow;
            }

            // Runs on the arrival frame: the native effect is stopped but kept alive until the
            // wait ends.
            if (currPointOnCurve >= 1.0f) {
                particle.stopCompassEffect(nativePtrCompass);
                currentTimeToDestroy = 0;
                state = STATE_WAIT_DESTROY;
            }
        }else
        if( state == STATE_WAIT_DESTROY ) {
            visible = true;

            currentTimeToDestroy += deltatime;
            if( currentTimeToDestroy >= TIME_TO_DESTROY ) {
                particle.removeCompassEffect(nativePtrCompass);
                state = STATE_DESTROYED;
                visible = false;
            }
        }
        return visible;
    }

    public final void clearAll() {
        // The work branch of update reads pathMeasure, so only a particle past that state can
        // still be updated after this.
        onLightObject = null;
        curve = null;
        pathMeasure = null;
        touchRoomItem = null;
    }
}
