/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: where an audio renderer writes its PCM. */
package audio;

import android.media.AudioAttributes;

import java.nio.ByteBuffer;

public interface AudioSink {
    /** Starts output of 16-bit PCM at sampleRate with channelCount interleaved channels, for the given use. */
    void configure(int sampleRate, int channelCount, AudioAttributes attributes);

    /** Writes the buffer's remaining PCM. */
    void handleBuffer(ByteBuffer buffer);

    /** Stops output and releases it. */
    void reset();
}
