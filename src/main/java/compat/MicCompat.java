package compat;

import android.media.AudioRecord;
import android.media.MicrophoneDirection;

/** API 29 microphone preferences for a handheld talker: pointed at the user, narrow pickup. */
public final class MicCompat {
    private MicCompat() {}

    public static void applyMicDirection(AudioRecord record) {
        record.setPreferredMicrophoneDirection(MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER);
    }

    public static void applyMicFieldDimension(AudioRecord record) {
        record.setPreferredMicrophoneFieldDimension(1.0f);
    }
}
