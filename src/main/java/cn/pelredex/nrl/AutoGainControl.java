/*
 * Normalises blocks of 16-bit PCM in place as a PcmConsumer. Each block's peak sets a target gain,
 * the gain field moves toward that target, and the samples are then scaled and clipped to the
 * short range. gain carries over from one block to the next, and applyGain and resetGain are
 * synchronized on the instance.
 */
package cn.pelredex.nrl;

public final class AutoGainControl implements PcmConsumer {

    public float gain = 1.0F;

    
    public static final float MIN_GAIN = (float) Math.pow(10.0, -1.2);

    
    public static final float MAX_GAIN = (float) Math.pow(10.0, 1.2);

    
    public final synchronized void applyGain(short[] samples) {
        if (samples != null) {
            if (samples.length != 0) {
                int peak = 0;
                int index = 0;
                for (short s : samples) {
                    int abs = s < 0 ? -s : s;
                    if (abs > peak) {
                        peak = abs;
                    }
                }
                float level = peak / 32768.0f;
                // A peak of at most 1.5% of full scale (about 491) only pulls gain 5% back toward
                // 1. A louder block aims its peak at 0.55 of full scale, with the target clamped
                // to about 0.063 to 15.85. A peak of 32767 gives a target of 0.55, and from gain
                // 1.0 the fast downward step lands at 0.775. An upward move covers only 5% of the
                // gap per block.
                if (level > 0.015f) {
                    float target = 0.55f / level;
                    if (target < MIN_GAIN) {
                        target = MIN_GAIN;
                    } else {
                        if (target > MAX_GAIN) {
                            target = MAX_GAIN;
                        }
                    }
                    float delta = target - this.gain;
                    this.gain = ((target < this.gain) ? 0.5f : 0.05f) * delta + this.gain;
                } else {
                    this.gain = this.gain + (0.05f * (1.0f - this.gain));
                }
                if (this.gain != 1.0f) {
                    while (index < samples.length) {
                        float round = Math.round(samples[index] * this.gain);
                        if (round < -32768.0f) {
                            round = -32768.0f;
                        } else if (round > 32767.0f) {
                            round = 32767.0f;
                        }
                        samples[index] = (short) round;
                        index++;
                    }
                }
            }
        }
    }

    
    @Override
    public final void accept(short[] samples) {
        applyGain(samples);
    }

    public final synchronized void resetGain() {
        this.gain = 1.0f;
    }
}
