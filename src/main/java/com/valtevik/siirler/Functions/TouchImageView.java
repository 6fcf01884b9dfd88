/*
 * Draws the image through a zoom matrix that a pinch gesture updates. onTouchEvent feeds every
 * event to the scale detector, onScale changes the matrix, and onDraw applies the matrix around
 * the normal drawing.
 */
package com.valtevik.siirler.Functions;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An ImageView that zooms with a pinch, between its own size and four times that. */
public class TouchImageView extends ImageView {
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context) {
        super(context);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The new total scale is clamped to 1–4, and the step is that total divided by the
                // old scale. For example, scale 3 with a pinch of 2 gives min(4, 6) = 4, so the
                // factor is 4/3.
                float factor = Math.max(1f, Math.min(4f, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                // Back at 1, the matrix is cleared so any offsets left by earlier focus points go
                // away and the image sits as if never zoomed.
                if (scale == 1f) {
                    zoom.reset();
                }
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Claims every event so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
