/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the audio renderer, writing to a sink. */
package audio;

import android.content.Context;
import android.os.Handler;

import media.MediaRenderer;
import media.PlayerEventRelay;
import playback.ComponentFactory;
import selection.CodecSelector;
import wrapper.SinkWrapper;

public final class AudioCodecRenderer implements MediaRenderer {
    public final Context context;
    public final ComponentFactory codecs;
    public final CodecSelector selector;
    public final Handler handler;
    public final PlayerEventRelay listener;
    public final SinkWrapper sink;

    public AudioCodecRenderer(Context context, ComponentFactory codecs, CodecSelector selector, Handler handler, PlayerEventRelay listener, SinkWrapper sink) {
        this.context = context;
        this.codecs = codecs;
        this.selector = selector;
        this.handler = handler;
        this.listener = listener;
        this.sink = sink;
    }
}
