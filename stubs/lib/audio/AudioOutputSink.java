/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the audio output made from a builder. */
package audio;

import sink.SinkBuilder;

public final class AudioOutputSink {
    public final SinkBuilder settings;

    public AudioOutputSink(SinkBuilder settings) {
        this.settings = settings;
    }
}
