package com.elravo.mmandroid.managers.questhint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.view.View;

import com.elravo.mmandroid.components.tutorial.TutorialParams;

public class HintView extends View {
    private Path path = null;

    private float holeW = 128;// ширина дырки в отверстии
    private float holeH = 128;// высота дырки в отверстии

    private Paint paint = new Paint();

    public HintView(Context context) {
        super(context);
        path = new Path();
    }

    /**
     * Holes accumulate in one path and are never removed. The radius is half of holeW, so
     * addHole(100, 200) cuts a circle centred at (164, 264) with radius 64.
     */
    public void addHole(int x, int y) {
        path.addCircle(x + holeW / 2, y
                + holeH / 2, holeW / 2, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (TutorialParams.IS_USE_BACKBGROUND) {
            try {
                // DIFFERENCE leaves the holes out of the clip, so the dimming rect covers
                // everything except them.
                if (!path.isEmpty())
                    canvas.clipPath(path, Region.Op.DIFFERENCE);
            } catch (UnsupportedOperationException e) {
                // Clearing the shared flag turns dimming off for every later draw, not just for
                // this view.
                TutorialParams.IS_USE_BACKBGROUND = false;
                return;
            }

            // TRANSPARENT is zero in every channel, so after setAlpha(170) the fill is black at
            // about two-thirds opacity.
            paint.setColor(Color.TRANSPARENT); // вся область, в зависимости от закраски
            paint.setAlpha(170);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
