/*
 * Kind 0 runs MainActivity's deferred action. Any other kind plays a short double NACK beep on the
 * system stream and blocks the calling thread while it plays.
 */
package cn.pelredex.nrl;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class ToneTask implements Runnable {
    public final int kind;

    public ToneTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.runDeferredAction();
                return;
            default:
                ToneGenerator tone = null;
                try {
                    // Volume 75 on ToneGenerator's 0-100 scale. Two 110 ms tones with one 70 ms
                    // gap between them, so the thread sleeps about 290 ms in total.
                    tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, 75);
                    for (int i = 0; i < 2; i++) {
                        tone.startTone(ToneGenerator.TONE_PROP_NACK, 110);
                        Thread.sleep(110);
                        tone.stopTone();
                        if (i == 0) {
                            Thread.sleep(70);
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (Throwable ignored) {
                } finally {
                    // Runs after an interrupt or any error as well, so a created generator is
                    // stopped and released; if the constructor failed, tone is null and this is
                    // skipped.
                    if (tone != null) {
                        try {
                            tone.stopTone();
                        } catch (Throwable ignored) {
                        }
                        try {
                            tone.release();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return;
        }
    }
}
