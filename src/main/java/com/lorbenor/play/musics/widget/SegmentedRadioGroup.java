package com.lorbenor.play.musics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The search screen's Song / Playlists switch: a row of radio buttons, one checked at a time.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RadioGroup lays its buttons out vertically by default; the switch needs them in one row.
        setOrientation(HORIZONTAL);
    }
}
