/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the image renderer. */
package image;

public final class ImageTrackRenderer implements media.MediaRenderer {
    public final ImageFactories decoders;

    public ImageTrackRenderer(ImageFactories decoders) {
        this.decoders = decoders;
    }
}
