/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: picks the decoders a renderer uses. */
package selection;

public final class CodecSelector {
    public static final CodecSelector DEFAULT = new CodecSelector();
}
