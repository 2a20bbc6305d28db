/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: makes the renderers a player plays through. */
package media;

import android.os.Handler;

public interface RenderersFactory {
    MediaRenderer[] createRenderers(Handler eventHandler, PlayerEventRelay videoListener, PlayerEventRelay audioListener,
            PlayerEventRelay metadataListener, PlayerEventRelay textListener);
}
