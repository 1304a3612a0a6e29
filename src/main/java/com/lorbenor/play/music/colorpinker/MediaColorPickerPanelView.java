/*
 * Draws a colour swatch: onDraw fills the whole view grey, then paints the chosen colour over it
 * inset by 2 pixels, leaving a 2 px grey frame. setColor stores the colour and invalidates so the
 * next draw uses it; until it is called the swatch is black.
 */
package com.lorbenor.play.music.colorpinker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch showing one colour inside a thin grey border.
 */
public class MediaColorPickerPanelView extends View {

    private final Paint paint = new Paint();
    private int color = Color.BLACK;

    public MediaColorPickerPanelView(Context context) {
        this(context, null);
    }

    public MediaColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(color);
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
    }
}
