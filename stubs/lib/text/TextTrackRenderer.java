/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the text renderer, delivering on a looper. */
package text;

import android.os.Looper;

import media.MediaRenderer;
import media.PlayerEventRelay;

public final class TextTrackRenderer implements MediaRenderer {
    public final PlayerEventRelay output;
    public final Looper looper;

    public TextTrackRenderer(PlayerEventRelay output, Looper looper) {
        this.output = output;
        this.looper = looper;
    }
}
