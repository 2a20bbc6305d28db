/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the video renderer. */
package video;

import android.content.Context;
import android.os.Handler;

import media.MediaRenderer;
import media.PlayerEventRelay;
import playback.ComponentFactory;
import selection.CodecSelector;

/**
 * Only keeps its constructor arguments and decodes nothing, unlike Media3's video renderer, which
 * decodes through MediaCodec.
 */
public final class VideoCodecRenderer implements MediaRenderer {
    public final Context context;
    public final ComponentFactory codecs;
    public final CodecSelector selector;
    public final long joiningMillis;
    public final Handler handler;
    public final PlayerEventRelay listener;

    public VideoCodecRenderer(Context context, ComponentFactory codecs, CodecSelector selector, long joiningMillis, Handler handler, PlayerEventRelay listener) {
        this.context = context;
        this.codecs = codecs;
        this.selector = selector;
        this.joiningMillis = joiningMillis;
        this.handler = handler;
        this.listener = listener;
    }
}
