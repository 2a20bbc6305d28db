/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the camera-motion renderer. */
package motion;

public final class MotionRenderer implements media.MediaRenderer {}
