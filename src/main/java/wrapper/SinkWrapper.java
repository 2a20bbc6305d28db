package wrapper;

import android.media.AudioAttributes;

import java.nio.ByteBuffer;

import audio.AudioSink;
import cn.pelredex.nrl.ReflectorList;

/** The internet radio's audio sink: each buffer of PCM feeds the spectrum bars, then the wrapped sink plays it. */
public final class SinkWrapper implements AudioSink {
    public final AudioSink sink;
    private volatile int sampleRate;
    private volatile int channelCount;

    public SinkWrapper(AudioSink sink) {
        this.sink = sink;
    }

    @Override
    public void configure(int sampleRate, int channelCount, AudioAttributes attributes) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        sink.configure(sampleRate, channelCount, attributes);
    }

    @Override
    public void handleBuffer(ByteBuffer buffer) {
        ReflectorList.computeSpectrum(buffer, sampleRate, channelCount);
        sink.handleBuffer(buffer);
    }

    @Override
    public void reset() {
        sink.reset();
    }
}
