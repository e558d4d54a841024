/*
 * Shows a semi-transparent hole image over a tutorial target view. The constructor loads the image
 * from assets and scales it, fixing the width and height; setTarget then uses that size to centre
 * the hole on the target through its layout margins.
 */
package com.elravo.mmandroid.managers.questhint;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravo.mmandroid.components.tutorial.TutorHoleView;
import com.elravo.mmandroid.components.tutorial.TutorTargetView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;

public class HintHole extends TutorHoleView {
    public int x;
    public int y;
    public int width;
    public int height;
    private Bitmap bmp;

    public HintHole(Context context) {
        super(context);
        try {
            // If loading or scaling throws, the error is only printed, so width and height stay 0
            // and no image is set.
            bmp = TutorialManager.getInstance().loadBitmapFromAsset(context, TutorialParams.PATH_TO_HOLE_IMAGE, null);
            width = (int) (bmp.getWidth() * TutorialParams.SCALE_FOR_HOLE);
            height = (int) (bmp.getHeight() * TutorialParams.SCALE_FOR_HOLE);
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
            setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTarget(TutorTargetView target) {
        this.target = target;

        // Layout params must already be margin params, so the view needs a suitable parent before
        // this call.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Center the hole over the target, offset by the root view's margins
        x = (int) (TutorialManager.getInstance().getRootMarginLeft() + target.getLocationX() + (target.getWidth() - width) * 0.5f);
        // Example: root top margin 10, target at y 200 with height 100, hole height 60 gives 10 +
        // 200 + 20 = 230.
        y = (int) (TutorialManager.getInstance().getRootMarginTop() + target.getLocationY() + (target.getHeight() - height) * 0.5f);
        setScaleType(ImageView.ScaleType.MATRIX);

        lp.setMargins(x, y, 0, 0);
        // Image alpha runs from 0 to 255, so 170 is about two-thirds opaque.
        setAlpha(170);
        setLayoutParams(lp);
        setOnTouchListener(this);
    }


}
