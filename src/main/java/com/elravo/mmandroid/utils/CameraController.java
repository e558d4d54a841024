/*
 * Builds AndEngine cameras for the two screen states and resizes the render surface's layout to
 * the camera's aspect ratio. Each method maps the state constant to a pair of dimension resources:
 * house sizes for the map state and room sizes for the room state. Any other value leaves width
 * and height at 0. getKineticCamera reuses getSmoothCamera's lookup, and validateRenderSurface
 * repeats the same lookup before shrinking the layout.
 */
package com.elravo.mmandroid.utils;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.andengine.extension.KineticCamera;

import org.anddev.andengine.engine.camera.SmoothCamera;

public class CameraController {
    public static final int IN_MAP_STATE = 0;
    public static final int IN_ROOM_STATE = 1;

    public static SmoothCamera getSmoothCamera(Activity activity, int state) {
        float width = 0;
        float height = 0;
        switch (state) {
            case IN_MAP_STATE: {
                width = activity.getResources().getDimension(R.dimen.camera_house_width_max);
                height = activity.getResources().getDimension(R.dimen.camera_house_height_max);
                break;
            }
            case IN_ROOM_STATE: {
                width = activity.getResources().getDimension(R.dimen.camera_room_width_max);
                height = activity.getResources().getDimension(R.dimen.camera_room_height_max);
                break;
            }
        }
        // Camera at the origin with the looked-up size, maximum velocity 2000 on both axes and
        // maximum zoom factor change 3.
        return new SmoothCamera(0, 0, width, height, 2000, 2000, 3);
    }

    /**
     * Same size and speeds as getSmoothCamera, with the kinetic scrolling of the room screen.
     */
    public static KineticCamera getKineticCamera(Activity activity, int state) {
        // The SmoothCamera serves only as a size lookup; its width and height are copied into the
        // kinetic camera.
        SmoothCamera camera = getSmoothCamera(activity, state);
        return new KineticCamera(0, 0, camera.getWidth(), camera.getHeight(), 2000, 2000, 3);
    }

    /**
     * Gives the same result as getSmoothCamera.
     */
    public static SmoothCamera getCamera(Activity activity, int state) {
        float width = 0;
        float height = 0;
        switch (state) {
            case IN_MAP_STATE: {
                width = activity.getResources().getDimension(R.dimen.camera_house_width_max);
                height = activity.getResources().getDimension(R.dimen.camera_house_height_max);
                break;
            }
            case IN_ROOM_STATE: {
                width = activity.getResources().getDimension(R.dimen.camera_room_width_max);
                height = activity.getResources().getDimension(R.dimen.camera_room_height_max);
                break;
            }
        }
        return new SmoothCamera(0, 0, width, height, 2000, 2000, 3);
    }

    /**
     * Must run after the layout identified by layoutId has been measured, since its current width
     * and height are the inputs. The layout's params are then narrowed in one dimension so its
     * shape matches the camera.
     */
    public static void validateRenderSurface(Activity activity, int layoutId, int camera) {
        float camWidth = 0;
        float camHeight = 0;
        switch (camera) {
            case IN_MAP_STATE: {
                camWidth = activity.getResources().getDimension(R.dimen.camera_house_width_max);
                camHeight = activity.getResources().getDimension(R.dimen.camera_house_height_max);
                break;
            }
            case IN_ROOM_STATE: {
                camWidth = activity.getResources().getDimension(R.dimen.camera_room_width_max);
                camHeight = activity.getResources().getDimension(R.dimen.camera_room_height_max);
                break;
            }
        }


        RelativeLayout renderSurfaceViewLayout = (RelativeLayout) activity.findViewById(layoutId);
        RelativeLayout.LayoutParams renderSurfaceViewLayoutParams = (RelativeLayout.LayoutParams) renderSurfaceViewLayout.getLayoutParams();

        float screenAspectRatio;
        float cameraAspectRatio;

        float actHeigh = renderSurfaceViewLayout.getHeight();
        float actWidth = renderSurfaceViewLayout.getWidth();
        screenAspectRatio = actWidth / actHeigh;
        cameraAspectRatio = (camWidth / camHeight);

        // Width is fitted to the layout height, or height to the layout width, at the camera's aspect ratio
        if (screenAspectRatio > cameraAspectRatio) {
            // Example: a camera of 800 by 400 (ratio 2) in a 1200 by 400 layout (ratio 3) gets
            // width 400 * 2 = 800. In a 600 by 600 layout (ratio 1), the else branch sets height
            // 600 / 2 = 300.
            renderSurfaceViewLayoutParams.width = (int) Math.ceil(actHeigh * cameraAspectRatio);
        } else {
            renderSurfaceViewLayoutParams.height = (int) Math.ceil(actWidth / cameraAspectRatio);
        }
        renderSurfaceViewLayout.setLayoutParams(renderSurfaceViewLayoutParams);
    }
}
