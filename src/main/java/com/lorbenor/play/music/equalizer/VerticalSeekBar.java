/*
 * Makes a stock SeekBar vertical by swapping width and height when it is measured and sized, then
 * turning the canvas a quarter turn so the track runs from bottom to top. Touches set progress
 * straight from the y coordinate.
 */
package com.lorbenor.play.music.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged bottom to top: the bottom is 0, the top is max.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass sees the view's height as its width, so the track spans the tall side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn the drawing would land above the view; shifting by the height
        // brings it back, with the track's start at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed from the rotated size, so it is laid out again for the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // With height 400, y 100 gives 0.75, so with max 100 the progress is 75; the floor
                // of 1 avoids dividing by zero before layout, and the clamp handles touches
                // outside the bar.
                float fromBottom = 1f - event.getY() / Math.max(1, getHeight());
                setProgress(Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom))));
                break;
            default:
                break;
        }
        return true;
    }
}
