/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the image decoders. */
package image;

public final class ImageFactories {
    public static final ImageFactories DEFAULT = new ImageFactories();
}
