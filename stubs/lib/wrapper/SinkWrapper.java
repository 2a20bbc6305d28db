/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: an audio sink that forwards to another. */
package wrapper;

import audio.AudioOutputSink;

public final class SinkWrapper {
    public final AudioOutputSink sink;

    public SinkWrapper(AudioOutputSink sink) {
        this.sink = sink;
    }
}
