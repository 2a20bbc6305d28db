/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the metadata renderer, delivering on a looper. */
package playback;

import android.os.Looper;

import media.MediaRenderer;
import media.PlayerEventRelay;

public final class MetadataTrackRenderer implements MediaRenderer {
    public final PlayerEventRelay output;
    public final Looper looper;

    public MetadataTrackRenderer(PlayerEventRelay output, Looper looper) {
        this.output = output;
        this.looper = looper;
    }
}
