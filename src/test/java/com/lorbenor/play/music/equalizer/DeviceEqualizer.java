package com.lorbenor.play.music.equalizer;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The device's equalizer for the tests: five bands with levels from -15 dB to +15 dB, all flat
 * until set (Robolectric's own knows the band count only).
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // The buffer is duplicated so setting its byte order leaves the caller's buffer as it was.
        // The first int names the parameter.
        int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        if (param == Equalizer.PARAM_LEVEL_RANGE) {
            // Two shorts in millibels: -1500 to 1500 is -15 to +15 dB.
            value.putShort((short) -1500).putShort((short) 1500);
        } else if (param == Equalizer.PARAM_BAND_LEVEL) {
            // A band level is one short, so the limit is 2 bytes.
            value.putShort((short) 0).limit(2);
        } else {
            return super.getDefaultParameter(parameter);
        }
        // Rewinding lets the reader start at byte 0.
        value.rewind();
        return Optional.of(value);
    }
}
