/*
 * Offers a theme colour preference whose click builds a fresh dialog with a four-column grid of
 * swatches, one per COLORS entry. Tapping a swatch saves that colour through AppPreferences,
 * broadcasts changeColorAction and dismisses the dialog. The grid is kept in a field so
 * setOptionEnabled can reach the swatches of the most recently opened dialog.
 */
package com.lorbenor.play.music.colorpinker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.GridLayout;

import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

/**
 * The theme colour chooser: a click opens a dialog of swatches; the colour tapped is saved and
 * announced with changeColorAction, so every screen takes it up at once.
 */
public class MediaColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener {

    private static final int[] COLORS = {0xff5161bc, 0xff3f51b5, 0xff2196f3, 0xff009688, 0xff4caf50, 0xff8bc34a,
            0xffff9800, 0xffff5722, 0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff607d8b};

    /**
     * Replaced on every click and null before the first one, which setOptionEnabled checks for.
     */
    private GridLayout swatches;

    public MediaColorPickerPreference(Context context) {
        super(context);
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Context context = getContext();
        swatches = new GridLayout(context);
        swatches.setColumnCount(4);
        // 56 dp in pixels; at density 2 each swatch is 112 px, with a 14 px margin on every side.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        // Created before the swatches so each swatch's click listener can capture it and dismiss
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Theme colour").setView(swatches)
                .setNegativeButton("Cancel", null).create();
        for (final int color : COLORS) {
            MediaColorPickerPanelView swatch = new MediaColorPickerPanelView(context);
            swatch.setColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AppPreferences(context).setColor(color);
                    context.sendBroadcast(new Intent(MediaUtils.changeColorAction));
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatches.addView(swatch, params);
        }
        dialog.show();
        // False reports the click as not handled here, so the Preference's default click handling
        // still runs.
        return false;
    }

    /** Lets the open chooser's swatches be tapped, or not. */
    public void setOptionEnabled(boolean enabled) {
        for (int i = 0; swatches != null && i < swatches.getChildCount(); i++) {
            swatches.getChildAt(i).setEnabled(enabled);
        }
    }
}
