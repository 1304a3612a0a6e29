/*
 * Draws a circular seek control and turns touches on its ring into a progress value. setMax and
 * setProgress clamp the state, onDraw derives the arc sweep and the pointer position from progress
 * / max, and onTouchEvent maps the touch angle back through the same mapping, reporting changes,
 * drag start and drag end to the listener. The tracking flag, set by a down on the ring and
 * cleared on up or cancel, is what makes onDraw add the halo.
 */
package com.lorbenor.play.music.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar. The value runs clockwise from the top of the circle, from 0 to max; the user
 * drags the pointer along the circle to set it. Draws the circle, the progress arc and the pointer,
 * with a halo while it is dragged.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * The stroke is 4 dp and the pointer radius 8 dp, scaled by screen density in the constructor;
     * at density 2 they are 8 px and 16 px.
     */
    private final float stroke;
    private final float pointerRadius;
    private int max = 100;
    private int progress = 0;
    private int pointerAlphaOnTouch = 0xff;
    private boolean tracking = false;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        stroke = 4 * density;
        pointerRadius = 8 * density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(stroke);
        circlePaint.setColor(0xffb4b4b4);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xff00aaff);
        pointerPaint.setColor(0xff00aaff);
        haloPaint.setColor(0x8000aaff);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // Kept at least 1 because onDraw divides by max; progress above the new max is pulled down
        // to it.
        this.max = Math.max(1, max);
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        // Clamped to 0..max; the listener hears only real changes, but the view is redrawn on
        // every call.
        value = Math.max(0, Math.min(max, value));
        if (value != progress) {
            progress = value;
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        haloPaint.setColor(color);
        invalidate();
    }

    /** The halo's alpha (its low byte) while the pointer is dragged. */
    public void setPointerAlphaOnTouch(int alpha) {
        pointerAlphaOnTouch = alpha & 0xff;
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    private float radius() {
        // Leaves 1.5 pointer radii between the ring and the view's edge, the same as the halo's
        // radius, so the halo fits inside the view; a 200 px view at density 2 gives 100 - 24 = 76
        // px.
        return Math.min(getWidth(), getHeight()) / 2f - pointerRadius * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        if (r <= 0) {
            return;
        }
        arcBounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, circlePaint);
        // Progress as degrees clockwise from the top: with max 100, a progress of 25 sweeps 90
        // degrees.
        float sweep = 360f * progress / max;
        canvas.drawArc(arcBounds, -90, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep);
        // Sine for x and minus cosine for y put angle 0 at the top and turn clockwise; at 90
        // degrees the pointer sits at (cx + r, cy).
        float px = cx + (float) (r * Math.sin(angle)), py = cy - (float) (r * Math.cos(angle));
        if (tracking) {
            // The halo paint's own alpha is saved and restored, so the touch alpha lasts only for
            // this draw.
            int alpha = haloPaint.getAlpha();
            haloPaint.setAlpha(pointerAlphaOnTouch);
            canvas.drawCircle(px, py, pointerRadius * 1.5f, haloPaint);
            haloPaint.setAlpha(alpha);
        }
        canvas.drawCircle(px, py, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring, within a pointer's reach, starts a drag.
                if (Math.abs(Math.hypot(dx, dy) - radius()) > pointerRadius * 2) {
                    return false;
                }
                tracking = true;
                // Keeps parent views, such as a scrolling container, from taking over the gesture
                // during the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves fall through to the angle mapping below, and so does the down that started
                // the drag, so the pointer jumps to the touch at once.
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                invalidate();
                return true;
            default:
                return true;
        }
        // atan2(dx, -dy) measures clockwise from straight up: a touch directly right of centre
        // gives pi/2, and one directly left gives -pi/2, which is lifted to 3pi/2.
        double angle = Math.atan2(dx, -dy);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        // The fraction of a full turn is scaled to max and rounded: with max 100, 3pi/2 becomes
        // 75, and a touch just left of the top rounds to max.
        setProgress((int) Math.round(angle / (2 * Math.PI) * max), true);
        return true;
    }
}
