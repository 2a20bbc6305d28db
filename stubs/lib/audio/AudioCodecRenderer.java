/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the audio renderer, writing 16-bit PCM to a sink. */
package audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;

import java.nio.ByteBuffer;

import media.MediaRenderer;
import media.PlayerEventRelay;
import playback.ComponentFactory;
import selection.CodecSelector;

public final class AudioCodecRenderer implements MediaRenderer {
    public final Context context;
    public final ComponentFactory codecs;
    public final CodecSelector selector;
    public final Handler handler;
    public final PlayerEventRelay listener;
    public final AudioSink sink;

    public AudioCodecRenderer(Context context, ComponentFactory codecs, CodecSelector selector, Handler handler, PlayerEventRelay listener, AudioSink sink) {
        this.context = context;
        this.codecs = codecs;
        this.selector = selector;
        this.handler = handler;
        this.listener = listener;
        this.sink = sink;
    }

    /** A stream of 16-bit PCM begins. */
    public void enable(int sampleRate, int channelCount, AudioAttributes attributes) {
        sink.configure(sampleRate, channelCount, attributes);
    }

    public void render(ByteBuffer pcm) {
        sink.handleBuffer(pcm);
    }

    public void disable() {
        sink.reset();
    }
}
