package com.lorbenor.play.music.equalizer;

import android.media.audiofx.Equalizer;

/**
 * The equalizer's presets, in the order the preset spinners list them, with their levels in
 * millibels from the lowest band to the highest.
 */
public class EqualizerPresets {

    public enum Preset {
        Custom(null),
        Normal(new short[]{300, 0, 0, 0, 300}),
        Hiphop(new short[]{500, 300, 0, 100, 300}),
        Rock(new short[]{500, 300, -100, 300, 500}),
        Dance(new short[]{600, 0, 200, 400, 100}),
        Popular(new short[]{400, 200, 300, 200, 400}),
        Latin(new short[]{400, 0, -200, 200, 500}),
        Metal(new short[]{400, 100, 900, 300, 0}),
        Classical(new short[]{500, 300, -200, 400, 400}),
        Flat(new short[]{0, 0, 0, 0, 0}),
        Folk(new short[]{300, 0, 0, 200, -100}),
        Jazz(new short[]{400, 200, -200, 200, 500}),
        Pop(new short[]{-100, 200, 500, 100, -200});

        /** Null for Custom, which keeps the levels the user set. */
        private final short[] levels;

        Preset(short[] levels) {
            this.levels = levels;
        }
    }

    /**
     * Sets every band of the equalizer to the preset's level for its part of the spectrum, within
     * the device's band level range.
     */
    public static void applyPreset(Equalizer equalizer, Preset preset) {
        // A missing equalizer, or Custom with no levels, leaves every band as it was.
        if (equalizer == null || preset.levels == null) {
            return;
        }
        short bands = equalizer.getNumberOfBands();
        short[] range = equalizer.getBandLevelRange();
        for (short band = 0; band < bands; band++) {
            // Bands take the preset's five levels in proportion. With 10 bands, bands 0–1 take the
            // first level and 8–9 the last. With 3 bands, they take levels 0, 1 and 3. The index
            // is always below the array length.
            short level = preset.levels[band * preset.levels.length / bands];
            // Clamped to the device's minimum range[0] and maximum range[1], in millibels.
            equalizer.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], level)));
        }
    }
}
