/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: sizes the audio track buffer. */
package audio;

public final class BufferSizePolicy {
    public static final BufferSizePolicy DEFAULT = new BufferSizePolicy();
}
