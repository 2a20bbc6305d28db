/*
 * Runs as a loop on its own thread, pulling raw recorder blocks, averaging them into a fixed
 * 160-sample frame and passing each full frame on until the microphone is stopped or the recorder
 * object is swapped.
 */
package cn.pelredex.nrl;

import android.media.AudioRecord;

/**
 * The engine's "mic" thread: reads frameSamples at a time while the microphone runs, brings 48 kHz
 * down to 8 kHz (mean of each 6 samples) and hands 160-sample (20 ms) frames to deliverMicFrame.
 */
public final class MicReadTask implements Runnable {
    public final AudioPlayer engine;
    public final int frameSamples;
    public final int frontEnd;
    public final int sampleRate;

    public MicReadTask(AudioPlayer engine, int frameSamples, int frontEnd, int sampleRate) {
        this.engine = engine;
        this.frameSamples = frameSamples;
        this.frontEnd = frontEnd;
        this.sampleRate = sampleRate;
    }

    @Override
    public final void run() {
        final AudioRecord rec = engine.recorder;
        // Samples averaged per output sample; at 48000 Hz this is 6, so a 960-sample read yields
        // 160 outputs, exactly one frame.
        final int step = sampleRate / 8000;
        final short[] read = new short[frameSamples];
        short[] frame = new short[160];
        int pos = 0;
        while (engine.micStarted && engine.recorder == rec && rec != null) {
            final int count = rec.read(read, 0, read.length);
            if (count <= 0) {
                // A negative count is an AudioRecord error code and ends the thread; zero just
                // reads again.
                if (count < 0) return;
                continue;
            }
            for (int i = 0; i + step <= count; i += step) {
                int sum = 0;
                for (int j = 0; j < step; j++) sum += read[i + j];
                frame[pos++] = (short) (sum / step);
                if (pos == frame.length) {
                    // Checked again so that no frame is delivered after a stop or a recorder swap
                    // that happened during the read.
                    if (!engine.micStarted || engine.recorder != rec) return;
                    engine.deliverMicFrame(engine.micCallback, frame, frame.length);
                    frame = new short[160];
                    pos = 0;
                }
            }
        }
    }
}
