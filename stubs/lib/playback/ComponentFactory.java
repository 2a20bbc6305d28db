/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: makes the codec adapters for a context. */
package playback;

import android.content.Context;

public final class ComponentFactory {
    public final Context context;

    public ComponentFactory(Context context) {
        this.context = context;
    }
}
