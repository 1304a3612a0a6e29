package com.lorbenor.play.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The now-playing marker of a row: shows the drawable its layout gives it.
 */
public class GifImageView extends ImageView {

    /**
     * Only the inflation constructor exists, so this view comes from layouts.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
