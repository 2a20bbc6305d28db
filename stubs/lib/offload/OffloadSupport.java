/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: tells whether audio may be offloaded, for a context. */
package offload;

public final class OffloadSupport {
    public final Object context;

    public OffloadSupport(Object context) {
        this.context = context;
    }
}
