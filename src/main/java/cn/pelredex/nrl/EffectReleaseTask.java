/*
 * A Runnable that shuts down up to three audio effects together.
 */
package cn.pelredex.nrl;

import android.media.audiofx.AudioEffect;

/** Disables and releases the given audio effects (null ones are skipped) off the caller's thread. */
public final class EffectReleaseTask implements Runnable {
    public final AudioEffect[] effects;
    public final int kind;

    public EffectReleaseTask(AudioEffect first, AudioEffect second, AudioEffect third, int kind) {
        this.effects = new AudioEffect[] {first, second, third};
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Disable and release are guarded separately, so a failed disable still allows release.
        // One effect's failure never stops the remaining effects.
        for (AudioEffect effect : effects) {
            if (effect == null) continue;
            try {
                effect.setEnabled(false);
            } catch (Throwable ignored) {
            }
            try {
                effect.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
