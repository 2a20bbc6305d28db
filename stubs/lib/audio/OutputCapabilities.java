/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the encodings the audio output takes. */
package audio;

public final class OutputCapabilities {
    public static final OutputCapabilities DEFAULT = new OutputCapabilities();
}
