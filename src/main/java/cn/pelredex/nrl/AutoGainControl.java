package cn.pelredex.nrl;

/**
 * Per-buffer automatic gain limited to about ±24 dB, with MIN_GAIN ≈ 0.063 and MAX_GAIN ≈ 15.85.
 */
public final class AutoGainControl implements PcmConsumer {

    public float gain = 1.0F;

    
    public static final float MIN_GAIN = (float) Math.pow(10.0, -1.2);

    
    public static final float MAX_GAIN = (float) Math.pow(10.0, 1.2);

    
    /**
     * Modifies the array in place. A null or empty array is left untouched and the gain does not
     * change.
     */
    public final synchronized void applyGain(short[] shortArr) {
        if (shortArr != null) {
            if (shortArr.length != 0) {
                int i = 0;
                int i2 = 0;
                for (short s : shortArr) {
                    int s3 = s < 0 ? -s : s;
                    if (s3 > i) {
                        i = s3;
                    }
                }
                float f = ((float) i) / 32768.0f;
                if (f > 0.015f) {
                    // The target puts the peak at 55% of full scale, so a 0.11 peak gives a target
                    // of 5.0.
                    float f2 = 0.55f / f;
                    float f3 = MIN_GAIN;
                    if (f2 < f3) {
                        f2 = f3;
                    } else {
                        float f4 = MAX_GAIN;
                        if (f2 > f4) {
                            f2 = f4;
                        }
                    }
                    float f5 = f2 - this.gain;
                    // Lowering the gain closes half the gap per call, while raising it closes only
                    // 5%.
                    this.gain = ((f2 < this.gain) ? 0.5f : 0.05f) * f5 + this.gain;
                } else {
                    // A peak at or below 0.015 counts as silence, and the gain drifts 5% back
                    // toward 1.
                    float f6 = this.gain;
                    this.gain = f6 + (0.05f * (1.0f - f6));
                }
                // The updated gain already applies to this buffer, and results are clamped to the
                // 16-bit range.
                if (this.gain != 1.0f) {
                    while (i2 < shortArr.length) {
                        float round = Math.round(shortArr[i2] * this.gain);
                        if (round < -32768.0f) {
                            round = -32768.0f;
                        } else if (round > 32767.0f) {
                            round = 32767.0f;
                        }
                        shortArr[i2] = (short) round;
                        i2++;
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
