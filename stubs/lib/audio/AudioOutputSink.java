/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the audio output made from a builder, an AudioTrack. */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

import sink.SinkBuilder;

public final class AudioOutputSink implements AudioSink {
    public final SinkBuilder settings;
    private AudioTrack track;

    public AudioOutputSink(SinkBuilder settings) {
        this.settings = settings;
    }

    @Override
    public void configure(int sampleRate, int channelCount, android.media.AudioAttributes attributes) {
        reset();
        AudioFormat format = new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO).build();
        int size = AudioTrack.getMinBufferSize(sampleRate, format.getChannelMask(), AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(attributes, format, Math.max(size, sampleRate * channelCount), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        track.play();
    }

    @Override
    public void handleBuffer(ByteBuffer buffer) {
        // Blocks until the whole buffer is written, unlike Media3's sink, whose handleBuffer does
        // not block and reports whether it consumed everything.
        track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
    }

    @Override
    public void reset() {
        if (track == null) return;
        track.stop();
        track.release();
        track = null;
    }
}
