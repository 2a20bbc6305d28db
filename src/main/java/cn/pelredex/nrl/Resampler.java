/*
 * Converts 8000 Hz 16-bit PCM to another rate by polyphase filtering. The constructor reduces the
 * rate ratio and builds a windowed-sinc kernel once. Each resample call carries the last
 * tapCount−1 inputs in overlap and the output position in phase, so a stream split into blocks
 * gives the same samples as one long block.
 */
package cn.pelredex.nrl;

import java.util.Arrays;

/**
 * Stateful streaming polyphase resampler from 8000 Hz input to the given output rate, using a
 * Kaiser-windowed sinc low-pass kernel.
 */
public final class Resampler {
    private static final double KAISER_BETA = 8.95926;
    public final int upFactor;
    public final int downFactor;
    public final int tapCount;
    public final float[] kernel;
    public final short[] overlap;
    public final boolean passThrough;
    public int phase;
    public short[] pending = new short[0];

    public Resampler(int rate) {
        boolean same = 8000 == rate;
        passThrough = same;
        if (rate <= 0) {
            throw new IllegalArgumentException("rates must be positive");
        }
        if (same) {
            upFactor = 1;
            downFactor = 1;
            tapCount = 1;
            kernel = new float[0];
            overlap = new short[0];
            return;
        }
        // Euclid's algorithm on 8000 and rate; for 11025 the gcd is 25, so upFactor is 441 and
        // downFactor is 320.
        int gcd = 8000;
        int rest = rate;
        while (rest != 0) {
            int next = gcd % rest;
            gcd = rest;
            rest = next;
        }
        upFactor = rate / gcd;
        downFactor = 8000 / gcd;
        // Downsampling lengthens each phase: 8000 to 4000 gives up 1, down 2 and 128 taps. The
        // minimum of 2 keeps phaseLen−1 nonzero in the window formula below.
        tapCount = Math.max(2, (int) Math.ceil(64.0 * Math.max(upFactor, downFactor) / upFactor));
        int phaseLen = tapCount * upFactor;
        // Cutoff in cycles per upsampled sample, placed at 0.45 times the lower rate; for 16000
        // output it is 0.225, which is 3600 Hz.
        double cutoff = (0.45 * Math.min(8000, rate)) / (upFactor * 8000.0); // (0, 0.5)
        double center = (phaseLen - 1) / 2.0;
        double norm = besselI0(KAISER_BETA);
        kernel = new float[phaseLen];
        for (int n = 0; n < phaseLen; n++) {
            double arg = (n - center) * (cutoff * 2.0);
            double sinc = arg == 0.0 ? 1.0 : Math.sin(arg * Math.PI) / (arg * Math.PI);
            double x = 2.0 * n / (phaseLen - 1) - 1.0;
            double window = besselI0(KAISER_BETA * Math.sqrt(Math.max(0.0, 1.0 - x * x))) / norm;
            // Scaling by upFactor restores the gain lost to the zeros conceptually inserted
            // between input samples.
            kernel[n] = (float) (upFactor * (2.0 * cutoff * sinc * window));
        }
        overlap = new short[tapCount - 1];
    }

    /** Zeroth-order modified Bessel function of the first kind (series); Kaiser-window helper. */
    private static double besselI0(double v) {
        // Series sum of ((v/2)^k / k!)^2, each term derived from the previous one, stopping once a
        // term is below 1e-17 of the sum.
        double sum = 1.0;
        double term = 1.0;
        for (int k = 1; k < 64; k++) {
            double half = v / (k * 2.0);
            term *= half * half;
            sum += term;
            if (term <= sum * 1e-17) break;
        }
        return sum;
    }

    public synchronized short[] resample(short[] input) {
        if (input == null || input.length == 0) {
            return input;
        }
        if (passThrough) {
            return Arrays.copyOf(input, input.length);
        }
        int tail = overlap.length;
        int needed = tail + input.length;
        // the working buffer is kept across calls and only grown when needed
        if (pending.length < needed) {
            pending = new short[needed];
        }
        System.arraycopy(overlap, 0, pending, 0, tail);
        System.arraycopy(input, 0, pending, tail, input.length);
        // Counts outputs whose position phase + n·downFactor falls below input.length·upFactor,
        // using long arithmetic. For 11025 and 160 samples this gives 221 outputs and leaves phase
        // 160; the next block gives 220 outputs and phase 0.
        int outCount = phase < (long) input.length * upFactor ? (int) (((long) input.length * upFactor - phase + downFactor - 1) / downFactor) : 0;
        short[] output = new short[outCount];
        int index = phase;
        for (int n = 0; n < outCount; n++) {
            // The tail offset keeps inputIndex − j at or above zero for every tap, and poly
            // selects which sub-filter of the kernel applies.
            int inputIndex = index / upFactor + tail;
            int poly = index % upFactor;
            float acc = 0f;
            for (int j = 0; j < tapCount; j++) {
                acc += pending[inputIndex - j] * kernel[poly + j * upFactor];
            }
            int rounded = Math.round(acc);
            // Saturates to the 16-bit range before narrowing, so overshoot clips instead of
            // wrapping.
            if (rounded > 32767) rounded = 32767;
            else if (rounded < -32768) rounded = -32768;
            output[n] = (short) rounded;
            index += downFactor;
        }
        System.arraycopy(pending, needed - tail, overlap, 0, tail);
        phase = index - input.length * upFactor;
        return output;
    }
}
