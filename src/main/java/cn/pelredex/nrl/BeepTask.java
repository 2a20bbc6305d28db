/*
 * Plays a short burst of beeps on a ToneGenerator that is created for this run and released
 * afterwards.
 */
package cn.pelredex.nrl;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class BeepTask implements Runnable {
    public final int count;

    /**
     * count is fixed at 1, so run() plays a single beep and the pause between beeps is never
     * taken.
     */
    public BeepTask() {
        this.count = 1;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ToneGenerator toneGenerator = null;
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 75);
            // Short 60 ms beeps separated by 50 ms pauses
            int i = 0;
            while (i < this.count) {
                // The sleep matches the 60 ms tone length, so stopTone runs only once the beep has
                // had its full time.
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 60);
                Thread.sleep(60L);
                toneGenerator.stopTone();
                if (++i < this.count) {
                    Thread.sleep(50L);
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable ignored) {
        } finally {
            // Once the generator exists, it is stopped and released even after an interrupt or any
            // other error, so its native resources are freed.
            if (toneGenerator != null) {
                try {
                    toneGenerator.stopTone();
                } catch (Throwable ignored) {
                }
                try {
                    toneGenerator.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
