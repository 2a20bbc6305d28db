package cn.pelredex.nrl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The one level-meter state: capture level and playback peak in dBFS with the time of their last
 * frame, fed by every capture path (onInput, limitSamples) and playback path (onOutput,
 * clipSamples). Each frame also feeds the spectrum and runs the meter listener.
 */
public final class AudioUtil {
    /** A source counts as live for this long after its last frame. */
    private static final long LIVE_MS = 300L;
    public static volatile Runnable meterListener;
    public static volatile float levelDb = -120.0f;
    public static volatile float peakDb = -120.0f;
    private static volatile long inputAt;
    private static volatile long outputAt;

    private AudioUtil() {}

    public static boolean isCapturing() {
        return System.currentTimeMillis() - inputAt < LIVE_MS;
    }

    public static boolean isPlaying() {
        return System.currentTimeMillis() - outputAt < LIVE_MS;
    }

    /** A microphone frame; null only refreshes the meter. */
    public static void onInput(short[] samples) {
        if (samples != null) {
            levelDb = peakDb(samples);
            inputAt = System.currentTimeMillis();
            spectrum(samples, 8000);
        }
        notifyMeter();
    }

    /** A frame going to a speaker at the given sample rate; null only refreshes the meter. */
    public static void onOutput(short[] samples, int rate) {
        if (samples != null) {
            peakDb = peakDb(samples);
            outputAt = System.currentTimeMillis();
            spectrum(samples, rate);
        }
        notifyMeter();
    }

    /** Capture limiter: peaks above 24000 bend softly toward 32767, then the frame is metered. */
    public static void limitSamples(short[] samples) {
        for (int i = 0; i < samples.length; i++) {
            final int abs = Math.abs((int) samples[i]);
            if (abs > 24000) {
                final float over = (abs - 24000) / 8767.0f;
                final int limited = 24000 + Math.round(8767.0f * over / (over + 1.0f));
                samples[i] = (short) (samples[i] < 0 ? -limited : limited);
            }
        }
        onInput(samples);
    }

    /** Playback clip: keeps samples symmetric within ±32767, then the frame is metered. */
    public static void clipSamples(short[] samples, int rate) {
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] == Short.MIN_VALUE) samples[i] = -32767;
        }
        onOutput(samples, rate);
    }

    private static float peakDb(short[] samples) {
        int peak = 0;
        for (short s : samples) peak = Math.max(peak, Math.abs((int) s));
        return peak == 0 ? -120.0f : (float) (20.0 * Math.log10(peak / 32768.0));
    }

    private static synchronized void spectrum(short[] samples, int rate) {
        final ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        ReflectorList.computeSpectrum(pcm, rate, 1);
    }

    private static void notifyMeter() {
        final Runnable listener = meterListener;
        if (listener != null) listener.run();
    }
}
