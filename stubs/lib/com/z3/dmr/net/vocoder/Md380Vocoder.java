/*
 * Stand-in for the MD-380 firmware AMBE+2 vocoder (a native library; no AMBE codec is served on
 * Maven Central). It keeps the callers' frame sizes, 160 samples of 8 kHz PCM per frame (9 bytes
 * in DMR bursts, 7 in NXDN), and carries enough of the voice to come out recognisably: bytes 0-5
 * are the log loudness of six sub-blocks, byte 6 the zero-crossing count (pitch); the rest (the
 * FEC bits of a real frame) stay zero. Decoding synthesises a tone of that pitch and loudness.
 */
package com.z3.dmr.net.vocoder;

import android.content.Context;

public final class Md380Vocoder {
    public static volatile Md380Vocoder instance;
    public static final Object instanceLock = new Object();

    private double phase;

    public Md380Vocoder(Context context) {
        phase = 0;
    }

    /** Encodes pcm.length / 160 frames of frameSize bytes each. */
    public synchronized byte[] encode(short[] pcm, int frameSize) {
        int frames = pcm.length / 160;
        byte[] out = new byte[frames * frameSize];
        for (int f = 0; f < frames; f++) {
            int base = f * 160, crossings = 0;
            for (int i = 1; i < 160; i++) if ((pcm[base + i] < 0) != (pcm[base + i - 1] < 0)) crossings++;
            for (int b = 0; b < 6; b++) {
                double sum = 0;
                int from = base + b * 160 / 6, to = base + (b + 1) * 160 / 6;
                for (int i = from; i < to; i++) sum += (double) pcm[i] * pcm[i];
                double rms = Math.sqrt(sum / (to - from));
                out[f * frameSize + b] = (byte) Math.min(255, Math.round(Math.log(1 + rms) / Math.log(2) * 16));
            }
            out[f * frameSize + 6] = (byte) crossings;
        }
        return out;
    }

    /** Decodes data.length / frameSize frames into 160 samples each. */
    public synchronized short[] decode(byte[] data, int frameSize) {
        int frames = data.length / frameSize;
        short[] pcm = new short[frames * 160];
        for (int f = 0; f < frames; f++) {
            double step = 2 * Math.PI * (data[f * frameSize + 6] & 0xFF) * 25.0 / 8000.0;
            for (int i = 0; i < 160; i++) {
                double rms = Math.pow(2, (data[f * frameSize + i * 6 / 160] & 0xFF) / 16.0) - 1;
                phase = (phase + step) % (2 * Math.PI);
                pcm[f * 160 + i] = (short) Math.max(-32768, Math.min(32767, Math.round(rms * Math.sqrt(2) * Math.sin(phase))));
            }
        }
        return pcm;
    }

    public synchronized void reset() {
        phase = 0;
    }
}
